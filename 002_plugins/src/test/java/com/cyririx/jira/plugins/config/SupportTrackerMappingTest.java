/*
 * Exercises the per-project mapping form (StMapConfig), the mapping list REST resource and the
 * list servlet page on a Jira host that is reset into a temporary folder before each test. setUp
 * creates two users, two projects and seven custom fields, initialises the project-create
 * listener, and installs proxied request and response objects that record redirects and capture
 * the written page. Tests drive the form through the action, save and editPage helpers and then
 * inspect the STMap rows held by the host's ActiveObjects. login swaps the user that every later
 * action and resource call sees.
 */
package com.cyririx.jira.plugins.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManagerImpl;
import com.cyririx.jira.plugins.STFixture;
import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.event.STAsyncEventListenerImpl;
import com.cyririx.jira.plugins.event.STAsyncProjCreateEvent;
import com.cyririx.jira.plugins.rest.STConfigRestResource;
import com.cyririx.jira.plugins.util.Pair;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;
import standin.Http;

/** S2 (StMapConfig, behind the test-only licence) and S3 (configSt/list and its page), wired as the example wires them. */
public class SupportTrackerMappingTest {
    /**
     * Prefix of the system custom field type keys; field() appends a short type name such as
     * "datepicker" or "float".
     */
    private static final String TYPES = "com.atlassian.jira.plugin.system.customfieldtypes:";

    /**
     * Gives each test a fresh folder, and setUp resets the host into it, so no data carries over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every URL passed to sendRedirect on the proxied response, in call order; the save tests
     * compare it with the single expected redirect.
     */
    private final List<String> redirects = new ArrayList<>();
    /**
     * Collects everything written through the proxied response's writer; it is never cleared, so
     * text from several calls in one test accumulates.
     */
    private final StringWriter page = new StringWriter();
    private ApplicationUser admin;
    private ApplicationUser fred;
    private Project demo;
    private Project web;
    private CustomField releaseDate;
    private CustomField hoursSpent;

    /**
     * The host is reset first and the test licence installed. Users, the admin group membership,
     * projects and fields then exist before the listener is initialised and admin is logged in.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset(temp.newFolder());
        STFixture.licence();
        UserManager users = Host.component(UserManager.class);
        admin = users.createUser("admin", "Admin", "admin@example.com");
        fred = users.createUser("fred", "Fred", "fred@example.com");
        GroupManager groups = Host.component(GroupManager.class);
        // Only admin joins jira-administrators; fred stays outside it, which is what makes the
        // action answer "deny" for him later.
        groups.addUserToGroup(admin, groups.createGroup("jira-administrators"));
        ProjectManager projects = Host.component(ProjectManager.class);
        demo = projects.createProject("DEMO", "Demo", admin);
        web = projects.createProject("WEB", "Web", admin);
        // Alongside these, the ST: prefixed date and float fields and a text field are created;
        // the form is expected to offer only the unprefixed date and number fields.
        releaseDate = field("Release Date", "datepicker");
        field("Deployed At", "datetime");
        field("ST: Contract Start Date", "datepicker");
        field("ST: Contract End Date", "datepicker");
        hoursSpent = field("Hours Spent", "float");
        field("ST: Total Credits", "float");
        field("Notes", "textfield");
        // The listener is initialised by hand because later tests publish STAsyncProjCreateEvent
        // and expect it to produce STMap rows.
        Host.component(STAsyncEventListenerImpl.class).afterPropertiesSet();
        // Both proxies share this test's redirects list and page buffer, so every servlet or
        // action call in a test reports into the same two fields.
        Http.set(fake(HttpServletRequest.class), fake(HttpServletResponse.class));
        login(admin);
    }

    /**
     * Walks one form through offering choices, saving, refusing a non-admin and showing the
     * unlicensed page, in that order.
     */
    @Test
    public void configPageOffersTheFieldsAndSavesTheMapping() throws Exception {
        StMapConfig form = action(demo);
        assertEquals("edit", form.execute());
        // The four built-in issue dates come first, followed by the date and datetime custom
        // fields, with both ST: fields left out; names() keeps only the display half of each pair.
        assertEquals(Arrays.asList("Created Date", "Due Date", "Resolution Date", "Updated Date", "Deployed At",
                "Release Date"), names(form.getDateList()));
        // Only the unprefixed float field is offered; ST: Total Credits is absent.
        assertEquals(Arrays.asList("Hours Spent"), names(form.getNumList()));
        assertTrue(editPage(form).contains("<select name=\"dateField\">"));

        // A successful save returns "none" and redirects to the mapping list under the request's
        // context path "/jira".
        assertEquals("none", save(demo, releaseDate.getId(), hoursSpent.getId(), 100, 1, "weekly", "issuetype = Bug"));
        assertEquals(Arrays.asList("/jira/plugins/servlet/configstmap"), redirects);
        // The table was empty before, so this save created the only row, marked valid and storing
        // the posted project name.
        STMap row = rows()[0];
        assertTrue(row.getValid());
        assertEquals("Demo", row.getProjName());
        assertEquals(releaseDate.getId(), row.getDateId());
        assertEquals(hoursSpent.getId(), row.getNumberId());
        assertEquals(100, row.getWarningLevel(), 0);
        assertEquals(1, row.getNotifyLevel());
        assertEquals("weekly", row.getFrequency());
        assertEquals("issuetype = Bug", row.getJql());

        // Both viewing and saving are refused for fred, who is not in jira-administrators.
        login(fred);
        assertEquals("deny", action(demo).execute());
        assertEquals("deny", action(demo).doSave());

        login(admin);
        // Registering the plain licence manager in place of the test licence leaves no valid
        // licence. The action still answers "edit", but the template then renders the notice
        // instead of the form.
        Host.register(PluginLicenseManager.class, new PluginLicenseManagerImpl());
        form = action(demo);
        assertEquals("edit", form.execute());
        String unlicensed = editPage(form);
        assertTrue(unlicensed.contains("No valid licence"));
        assertFalse(unlicensed.contains("<form"));
    }

    /**
     * Each form carries several faults at once, so each message shows which check runs first: the
     * number field, then the warning level, then the JQL.
     */
    @Test
    public void saveChecksTheNumberFieldThenTheWarningLevelThenTheJql() throws Exception {
        StMapConfig form = action(demo);
        // 150 is out of range as well, yet the missing number field is what gets reported.
        form.setWarnLevel(150);
        form.setJql("project = = (");
        assertEquals("edit", form.doSave());
        assertTrue(form.getErrorMsg().startsWith("Please ensure that a Reference Number Field is selected"));

        form = action(demo);
        form.setNumField(hoursSpent.getId());
        // -1 fails the 0 to 100 check while the JQL is still broken, so the range message wins.
        form.setWarnLevel(-1);
        form.setJql("project = = (");
        assertEquals("edit", form.doSave());
        assertEquals("Please ensure that the warning level is a positive percentage between 0 to 100", form.getErrorMsg());

        form = action(demo);
        form.setNumField(hoursSpent.getId());
        // With a number field and no warning level set, only the broken JQL is left to report.
        form.setJql("project = = (");
        assertEquals("edit", form.doSave());
        assertEquals("Please ensure that the JQL expression entered is valid", form.getErrorMsg());
        // None of the three failed saves wrote a row.
        assertEquals(0, rows().length);

        // Without a project id the save still returns "none" and redirects, but nothing is stored.
        form = action(null);
        form.setNumField(hoursSpent.getId());
        assertEquals("none", form.doSave());
        assertEquals(Arrays.asList("/jira/plugins/servlet/configstmap"), redirects);
        assertEquals(0, rows().length);
    }

    /**
     * Covers two cases: repeated saves update one row in place, and a save deletes an earlier row
     * returned ahead of the project's own.
     */
    @Test
    public void saveUpdatesTheProjectsRowAndDeletesEarlierDuplicates() throws Exception {
        // The create event makes the project's first row, and its ID must survive both of the
        // following saves.
        Host.component(EventPublisher.class).publish(new STAsyncProjCreateEvent(demo.getId(), "Demo", false));
        int id = rows()[0].getID();
        save(demo, "due", hoursSpent.getId(), 50, 0, "daily", "");
        save(demo, "created", hoursSpent.getId(), 60, 2, "monthly", "");
        // The two saves updated the event's row rather than adding rows, leaving it valid with the
        // second save's values.
        STMap[] rows = rows();
        assertEquals(1, rows.length);
        assertEquals(id, rows[0].getID());
        assertTrue(rows[0].getValid());
        assertEquals("created", rows[0].getDateId());
        assertEquals(60, rows[0].getWarningLevel(), 0);

        // The unique PROJ_ID column keeps a second row of a project out of the table, so this store answers each
        // lookup with an older row in front, as a table holding a duplicate would.
        ActiveObjects withDuplicate = new ActiveObjects() {
            @Override
            public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
                // Runs the form's own query first, then places WEB's rows ahead of its results;
                // while WEB has no row yet, only the real results come back.
                T[] found = super.find(type, query);
                T[] older = super.find(type, Query.select().where("PROJ_ID = ?", web.getId()));
                T[] both = Arrays.copyOf(older, older.length + found.length);
                System.arraycopy(found, 0, both, older.length, found.length);
                return both;
            }
        };
        // From here on, every component that looks up ActiveObjects gets this store.
        Host.register(ActiveObjects.class, withDuplicate);
        // WEB's row is saved first, so the next DEMO lookup returns WEB's row followed by DEMO's.
        save(web, "due", hoursSpent.getId(), 70, 0, "daily", "");
        save(demo, "updated", hoursSpent.getId(), 40, 0, "daily", "");
        // The one-argument find is not overridden, so it lists the real table.
        rows = withDuplicate.find(STMap.class);
        // A single remaining row shows that the DEMO save deleted WEB's earlier row and kept
        // DEMO's own, holding the last values.
        assertEquals(1, rows.length);
        assertEquals((long) demo.getId(), rows[0].getProjId());
        assertEquals("updated", rows[0].getDateId());
    }

    /**
     * Checks that the form reads a saved row back, shows defaults for a project whose only row
     * came from the create event, and still renders for a removed project.
     */
    @Test
    public void formShowsTheValuesOfTheOneValidRow() throws Exception {
        save(demo, releaseDate.getId(), hoursSpent.getId(), 80, 2, "monthly", "priority = High");
        StMapConfig form = action(demo);
        assertEquals("edit", form.execute());
        // Every value of the saved row comes back through the form's getters.
        assertEquals(releaseDate.getId(), form.getDateField());
        assertEquals(hoursSpent.getId(), form.getNumField());
        assertEquals(80, form.getWarnLevel(), 0);
        assertEquals(2, form.getNotify());
        assertEquals("monthly", form.getFrequency());
        assertEquals("priority = High", form.getJql());

        // WEB has only the create event's row, with no save, and the form shows default values: no
        // number field, warning 70, notify 0, daily.
        Host.component(EventPublisher.class).publish(new STAsyncProjCreateEvent(web.getId(), "Web", false));
        form = action(web);
        assertEquals("edit", form.execute());
        assertEquals("", form.getNumField());
        assertEquals(70, form.getWarnLevel(), 0);
        assertEquals(0, form.getNotify());
        assertEquals("daily", form.getFrequency());

        // Even after WEB is removed, execute still answers "edit" and the page renders a form.
        Host.component(ProjectManager.class).removeProject(web);
        form = action(web);
        assertEquals("edit", form.execute());
        assertTrue(editPage(form).contains("<form"));
    }

    @Test
    public void listShowsEachMappingAndDeletesRowsWhoseProjectIsGone() throws Exception {
        // With no rows at all, the resource returns an error entry instead of a project list.
        assertEquals("No Support Tracker project found. Please create a Support Tracker project 1st!",
                list().getString("error"));

        save(demo, releaseDate.getId(), hoursSpent.getId(), 80, 1, "weekly", "issuetype = Bug");
        save(web, "due", hoursSpent.getId(), 50, 0, "daily", "");
        // OPS gets an event row but no save; OLD gets one too and then loses its project, so only
        // OLD's row is left without a project.
        Project ops = Host.component(ProjectManager.class).createProject("OPS", "Ops", admin);
        Project gone = Host.component(ProjectManager.class).createProject("OLD", "Old", admin);
        Host.component(EventPublisher.class).publish(new STAsyncProjCreateEvent(ops.getId(), "Ops", false));
        Host.component(EventPublisher.class).publish(new STAsyncProjCreateEvent(gone.getId(), "Old", false));
        Host.component(ProjectManager.class).removeProject(gone);

        // Three entries remain, for DEMO, WEB and OPS; OLD has none.
        JSONArray projList = list().getJSONArray("projList");
        assertEquals(3, projList.length());
        JSONObject demoEntry = entry(projList, demo);
        // Names come back as "[KEY] Name", and field ids are turned into field names, so "due"
        // becomes "Due Date".
        assertEquals("[DEMO] Demo", demoEntry.getString("projName"));
        assertEquals("Release Date", demoEntry.getString("dateField"));
        assertEquals("Hours Spent", demoEntry.getString("numField"));
        assertEquals(80, demoEntry.getDouble("warnLevel"), 0);
        assertEquals(1, demoEntry.getInt("notify"));
        assertEquals("weekly", demoEntry.getString("frequency"));
        assertEquals("issuetype = Bug", demoEntry.getString("jql"));
        JSONObject webEntry = entry(projList, web);
        assertEquals("Due Date", webEntry.getString("dateField"));
        // WEB was saved with notify 0 and an empty JQL, and its entry carries none of notify,
        // frequency or jql.
        assertFalse(webEntry.has("notify") || webEntry.has("frequency") || webEntry.has("jql"));
        assertEquals("Not Configured", entry(projList, ops).getString("error"));
        // The listing deleted OLD's row, leaving three of the four.
        assertEquals(3, rows().length);

        // The servlet writes into the shared page buffer, including a link to the config form for
        // the unconfigured OPS.
        Host.create(StMapListServlet.class).doGet(Http.request(), Http.response());
        assertTrue(page.toString().contains("<td>[DEMO] Demo</td>"));
        assertTrue(page.toString().contains("/jira/secure/StMapConfig.jspa?projId=" + ops.getId()));

        login(fred);
        // The resource answers 401 to a user outside jira-administrators.
        assertEquals(401, Host.create(STConfigRestResource.class).getAllStProj().getStatus());
    }

    /**
     * Creates a field of the given system type in the global context, with the name doubling as
     * description, no searcher and no issue-type list.
     */
    private CustomField field(String name, String type) throws Exception {
        CustomFieldManager fields = Host.component(CustomFieldManager.class);
        return fields.createCustomField(name, name, fields.getCustomFieldType(TYPES + type), null,
                Arrays.asList(GlobalIssueContext.getInstance()), new ArrayList<>());
    }

    private void login(ApplicationUser user) {
        Host.component(JiraAuthenticationContext.class).setLoggedInUser(user);
    }

    /**
     * Builds a fresh action on each call, so no values carry over from an earlier form; a null
     * project leaves projId unset.
     */
    private StMapConfig action(Project project) {
        StMapConfig action = Host.create(StMapConfig.class);
        if (project != null) {
            action.setProjId(project.getId());
        }
        return action;
    }

    /** The form's save, as the page posts it (the page sends the project's name along). */
    private String save(Project project, String dateField, String numField, double warnLevel, int notify,
                        String frequency, String jql) throws Exception {
        StMapConfig form = action(project);
        // The project's name is posted along with the other values; the saved row stores it as
        // projName.
        form.setProjName(project.getName());
        form.setDateField(dateField);
        form.setNumField(numField);
        form.setWarnLevel(warnLevel);
        form.setNotify(notify);
        form.setFrequency(frequency);
        form.setJql(jql);
        return form.doSave();
    }

    /** The edit view of the action, as the host renders it. */
    private static String editPage(StMapConfig form) throws Exception {
        StringWriter out = new StringWriter();
        // Renders with the action under "action" and "/jira" as contextPath.
        Host.component(TemplateRenderer.class).render("templates/supporttracker/stmap-edit.vm",
                Map.of("action", form, "contextPath", "/jira"), out);
        return out.toString();
    }

    /**
     * Every STMap row through whichever ActiveObjects is registered at the time of the call.
     */
    private STMap[] rows() {
        return Host.component(ActiveObjects.class).find(STMap.class);
    }

    /**
     * Calls the list resource as the logged-in user, requires status 200 and parses the string
     * entity as JSON.
     */
    private JSONObject list() {
        Response response = Host.create(STConfigRestResource.class).getAllStProj();
        assertEquals(200, response.getStatus());
        return new JSONObject((String) response.getEntity());
    }

    /**
     * Returns the entry whose projid equals the project's id, failing the test when none matches.
     */
    private static JSONObject entry(JSONArray projList, Project project) {
        for (int i = 0; i < projList.length(); i++) {
            if (projList.getJSONObject(i).getLong("projid") == project.getId()) {
                return projList.getJSONObject(i);
            }
        }
        throw new AssertionError("no entry for " + project);
    }

    private static List<String> names(List<Pair<String, String>> pairs) {
        return pairs.stream().map(Pair::getSecond).collect(Collectors.toList());
    }

    /** The request and response of the page being served: the context path, redirects and the written page. */
    private <T> T fake(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Three methods are answered: getContextPath gives "/jira", sendRedirect records its
            // URL and getWriter wraps the shared page buffer; any other method returns null.
            switch (method.getName()) {
                case "getContextPath":
                    return "/jira";
                case "sendRedirect":
                    redirects.add((String) args[0]);
                    return null;
                case "getWriter":
                    // Each call gets a new PrintWriter, and all of them write into the same page
                    // buffer.
                    return new PrintWriter(page);
                default:
                    return null;
            }
        }));
    }
}
