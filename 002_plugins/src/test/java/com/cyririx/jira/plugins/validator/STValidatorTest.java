/*
 * Drives STValidatorFactory and STValidator the way a workflow does. The factory supplies
 * parameters for the input, edit and view Velocity templates and turns posted form values into
 * descriptor args. The validator reads those args, with the issue from transientVars, and blocks
 * or comments on the transition. setUp leaves DEMO with 10 hours from SUP's contract, 9 already
 * used and a current request of 3, so whether the current issue's own value is counted decides
 * between the warning and the maximum. The final test registers a PluginLicenseManagerImpl and
 * shows the transition then passes and the factory reports licensed as false.
 */
package com.cyririx.jira.plugins.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManagerImpl;
import com.cyririx.jira.plugins.STFixture;
import com.cyririx.jira.plugins.util.Pair;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;

/** S5: the credit validator configured through its factory and run on a transition, past the licence. */
public class STValidatorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private STFixture f;
    /**
     * SUP's contract issue, which error messages refer to and which receives any comments.
     */
    private MutableIssue contract;
    /**
     * The request whose transition is validated; its 3 hours are counted only when curr is
     * "include".
     */
    private MutableIssue current;

    /** SUP's contract gives DEMO 10 hours; DEMO used 9 (warning at 80%), the issue on the move holds 3 more. */
    @Before
    public void setUp() throws Exception {
        Host.reset(temp.newFolder());
        f = new STFixture(true);
        // The 80 is the warning percentage, which 9 of 10 hours (90%) already exceeds.
        f.map(f.sup, "created", f.hours, 80, 1, "daily", null);
        contract = f.contract(f.sup, "Contract", 10, 10, 10.0, f.demo);
        f.request(f.demo, "First", 4.0);
        f.request(f.demo, "Second", 5.0);
        current = f.request(f.demo, "Current", 3.0);
    }

    @Test
    public void configuredValidatorBlocksATransitionOverTheCredit() throws Exception {
        STValidatorFactory factory = Host.create(STValidatorFactory.class);
        Map<String, Object> input = factory.getVelocityParams("input", null);
        // The input form lists each mapped support project as a Pair whose first value is the
        // project id. Only SUP is mapped.
        List<?> projList = (List<?>) input.get("projList");
        assertEquals(1, projList.size());
        assertEquals(f.sup.getId(), ((Pair<?, ?>) projList.get(0)).getFirst());
        assertEquals(true, input.get("licensed"));
        assertTrue(render("input", input).contains("<option value=\"" + f.sup.getId() + "\">Support</option>"));

        // No action at the warning level, a stop at the maximum, and the current issue's own value
        // counted.
        ValidatorDescriptor descriptor = descriptor(factory, "none", "stop", "include");
        Map<String, Object> edit = factory.getVelocityParams("edit", descriptor);
        // The edit form gets the chosen project's id so it can be preselected, while the view gets
        // the project's name.
        assertEquals(f.sup.getId(), edit.get("proj"));
        String editForm = render("edit", edit);
        assertTrue(editForm.contains("<option value=\"" + f.sup.getId() + "\" selected>Support</option>"));
        assertTrue(editForm.contains("<option value=\"stop\" selected>") && editForm.contains("value=\"include\" checked"));
        Map<String, Object> view = factory.getVelocityParams("view", descriptor);
        assertEquals("Support", view.get("proj"));
        assertEquals("Hours", view.get("credit"));
        assertTrue(render("view", view).contains("the issue's own value counted"));

        // Counting the current issue gives 9 + 3 = 12 of 10 hours, 120%, which is over the
        // maximum, so "stop" blocks with that figure.
        assertEquals("The current issue has exceeded the allocated [Hours]: 12.0/10.0 (120%) - Refer to "
                + contract.getKey() + " or contact your JIRA Administrators for assistance", blocked(descriptor));
    }

    @Test
    public void warningLevelBlocksOrCommentsAsConfigured() throws Exception {
        STValidatorFactory factory = Host.create(STValidatorFactory.class);
        // Without curr only the 9 used hours count: 9/10 is 90%, past the 80% warning but not the
        // maximum, so the warning-level "stop" blocks.
        assertEquals("The current issue has exceeded the warning level allocated for [Hours]: 9.0/10.0 (90%) - Refer to "
                + contract.getKey() + " or contact your JIRA Administrators for assistance",
                blocked(descriptor(factory, "stop", "stop", null)));

        // With wType "none" the same 90% neither blocks nor adds a comment to the contract.
        validate(descriptor(factory, "none", "stop", null));
        assertEquals(0, f.comments(contract).size());

        // "email" lets the transition pass and comments on the contract instead. The first run
        // comments at the warning level (9/10), the second at the maximum with the current issue
        // counted (12/10).
        validate(descriptor(factory, "email", "stop", null));
        validate(descriptor(factory, "none", "email", "include"));
        List<String> comments = f.comments(contract);
        assertEquals(2, comments.size());
        assertTrue(comments.get(0).startsWith("Issue [" + current.getKey() + "] has exceeded the Warning level for *Hours*"));
        assertTrue(comments.get(1).startsWith("Issue [" + current.getKey() + "] has exceeded the Maximum amount of *Hours*"));
        assertTrue(comments.get(1).endsWith("*Utilised Hours* : 12.0 {color: red}*(120%)*{color}"));
    }

    @Test
    public void missingMappingOrFieldsBlockAndNoLicenceLetsPass() throws Exception {
        STValidatorFactory factory = Host.create(STValidatorFactory.class);
        ValidatorDescriptor descriptor = descriptor(factory, "stop", "stop", null);
        // Pointing proj at DEMO, which has no mapping row, blocks with a lookup error naming
        // DEMO's id.
        descriptor.getArgs().put("proj", String.valueOf(f.demo.getId()));
        assertEquals("Unable to find the Support Tracker project by id: " + f.demo.getId()
                + ". Please contact you JIRA administrator for assistance.", blocked(descriptor));

        // With the hours field gone, the view still names the project in bold.
        Host.component(CustomFieldManager.class).removeCustomField(f.hours);
        assertTrue(render("view", factory.getVelocityParams("view", descriptor(factory, "stop", "stop", null)))
                .contains("<b>Support</b>:"));
        Host.component(ProjectManager.class).removeProject(f.demo);
        // DEMO, whose id the descriptor now holds as proj, has been removed, so the view shows
        // "(no project)".
        assertTrue(render("view", factory.getVelocityParams("view", descriptor)).contains("(no project)"));

        Host.component(CustomFieldManager.class).removeCustomField(f.credits);
        // Once the total credits field is gone, no project is offered in the input form.
        assertTrue(factory.getVelocityParams("input", null).get("projList").toString().equals("[]"));
        String missing = blocked(descriptor(factory, "stop", "stop", null));
        // The missing-field message lists only what was removed, Total Credits, and neither
        // contract date field.
        assertTrue(missing, missing.startsWith("The following fields are missing from your system: ")
                && missing.contains("ST: Total Credits") && !missing.contains("ST: Contract"));

        Host.register(PluginLicenseManager.class, new PluginLicenseManagerImpl());
        validate(descriptor(factory, "stop", "stop", null));
        assertEquals(false, Host.create(STValidatorFactory.class).getVelocityParams("input", null).get("licensed"));
    }

    /** The descriptor as the host stores it from the form (each value a String array) on SUP. */
    private ValidatorDescriptor descriptor(STValidatorFactory factory, String wType, String type, String curr) {
        Map<String, Object> form = new HashMap<>();
        form.put("proj", new String[] {String.valueOf(f.sup.getId())});
        form.put("wType", new String[] {wType});
        form.put("type", new String[] {type});
        if (curr != null) {
            form.put("curr", new String[] {curr});
        }
        ValidatorDescriptor descriptor = new ValidatorDescriptor();
        // getDescriptorParams turns the String arrays into the args stored on the descriptor.
        // Leaving curr out of the form is how these tests stop the current issue from being
        // counted.
        descriptor.getArgs().putAll(factory.getDescriptorParams(form));
        return descriptor;
    }

    /** The transition of the current issue, with the issue in transientVars and the stored args. */
    private void validate(ValidatorDescriptor descriptor) throws InvalidInputException {
        Map<String, Object> transientVars = new HashMap<>();
        transientVars.put("issue", current);
        Host.create(STValidator.class).validate(transientVars, descriptor.getArgs(), null);
    }

    private String blocked(ValidatorDescriptor descriptor) {
        try {
            validate(descriptor);
        } catch (InvalidInputException e) {
            // The first generic error carries the message the validator raised.
            return String.valueOf(e.getGenericErrors().get(0));
        }
        // Reaching this point means validate returned normally, which these cases treat as a
        // failure.
        fail("the transition was not blocked");
        return null;
    }

    private static String render(String name, Map<String, Object> params) throws Exception {
        StringWriter out = new StringWriter();
        // The three templates differ only by their suffix: input, edit or view.
        Host.component(TemplateRenderer.class).render("templates/supporttracker/st-validator-" + name + ".vm", params, out);
        return out.toString();
    }
}
