/*
 * Checks the support tracker's project-page web item condition and web panel. The condition is
 * true only for a project that has no mapping row, and false when the context holds no project.
 * The panel renders, through the soy template registered in setUp, the support projects whose
 * contracts link the viewed project. Each test starts from a fresh Host state rooted in a
 * temporary folder and from an STFixture that supplies the demo, web and sup projects, the users
 * and the hours field.
 */
package com.cyririx.jira.plugins.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.cyririx.jira.plugins.STFixture;
import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.condition.IsSTProjCondition;
import com.cyririx.jira.plugins.event.STAsyncProjCreateEvent;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;

/** S8: the project page's web item condition and web panel (its soy template rendered by the soy compiler). */
public class SupportTrackerPanelTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private STFixture f;

    @Before
    public void setUp() throws Exception {
        Host.reset(temp.newFolder());
        f = new STFixture(false);
        // The panel renders through the soy renderer, so the template is added under the plug-in's
        // web-resource key before any test renders.
        Host.component(SoyTemplateRenderer.class).addSoyFile(
                "com.cyririx.jira.plugins.SupportTracker:support-tracker-resources",
                getClass().getResource("/templates/supporttracker/st-panel.soy"));
    }

    @Test
    public void webItemShowsForProjectsWithoutAMappingRow() {
        IsSTProjCondition condition = Host.create(IsSTProjCondition.class);
        condition.init(new HashMap<>());
        // Only sup gets a mapping row here, so demo, with no row, is the one project that makes
        // the condition true.
        f.map(f.sup, "created", f.hours, 80, 1, "daily", null);
        // Publishing the project-create event for web is enough to hide the item for web as well,
        // as the assertion on web shows.
        Host.component(EventPublisher.class).publish(new STAsyncProjCreateEvent(f.web.getId(), "Web", false));
        assertTrue(condition.shouldDisplay(context(f.demo, false)));
        assertFalse(condition.shouldDisplay(context(f.sup, false)));
        assertFalse(condition.shouldDisplay(context(f.web, false)));
        // A context with no "project" entry gives false rather than failing.
        assertFalse(condition.shouldDisplay(new HashMap<>()));
    }

    @Test
    public void panelListsTheSupportProjectsTrackingTheProject() throws Exception {
        ProjectManager projects = Host.component(ProjectManager.class);
        // OPS and OLD are both mapped and given contracts, and OLD is then removed, so the panel
        // must handle a mapping row whose project no longer exists.
        Project ops = projects.createProject("OPS", "Operations", f.admin);
        Project gone = projects.createProject("OLD", "Old", f.admin);
        f.map(f.sup, "created", f.hours, 80, 1, "daily", null);
        f.map(ops, "created", f.hours, 80, 1, "daily", null);
        f.map(gone, "created", f.hours, 80, 1, "daily", null);
        // sup's contract links demo and web, while OPS's contract links web only. Demo's panel
        // therefore lists Support but not Operations, web's panel lists Operations, and sup itself
        // is linked by no contract.
        f.contract(f.sup, "Contract", 10, 10, 10.0, f.demo, f.web);
        f.contract(ops, "Contract", 10, 10, 10.0, f.web);
        projects.removeProject(gone);

        SupportTrackerPanel panel = Host.create(SupportTrackerPanel.class);
        String html = render(panel, context(f.demo, true));
        assertTrue(html, html.contains("<li data-st-project-id=\"" + f.sup.getId() + "\">Support</li>"));
        assertFalse(html, html.contains("Operations"));
        // Three mapping rows existed before rendering (sup, OPS and OLD). Two remain after demo's
        // panel is rendered, so the row of the removed project is dropped by the render.
        assertEquals(2, Host.component(ActiveObjects.class).find(STMap.class).length);
        assertTrue(render(panel, context(f.web, true)).contains("Operations"));
        assertTrue(render(panel, context(f.sup, true)).contains("No support-tracking contract links this project."));
        // Without a user in the context the panel writes nothing at all.
        assertEquals("", render(panel, context(f.demo, false)));
    }

    /**
     * Builds the context that both the condition and the panel read: the project under "project"
     * and, when asked, fred under "user".
     */
    private Map<String, Object> context(Project project, boolean withUser) {
        Map<String, Object> context = new HashMap<>();
        context.put("project", project);
        if (withUser) {
            context.put("user", f.fred);
        }
        return context;
    }

    /**
     * Collects the panel's HTML into a string so the assertions can search it.
     */
    private static String render(SupportTrackerPanel panel, Map<String, Object> context) throws Exception {
        StringWriter out = new StringWriter();
        panel.writeHtml(out, context);
        return out.toString();
    }
}
