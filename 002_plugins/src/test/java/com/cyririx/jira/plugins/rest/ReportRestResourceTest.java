/*
 * Exercises two ReportRestResource endpoints. getSTMaintenancePeriod lists a support project's
 * contracts that link a given project. getSupportUtilisationReport sums one linked project's
 * request credits within the period of one contract. Each call uses a resource newly created
 * through Host.create, and entity() requires a 200 status before the JSON body is read. Lookup
 * failures come back as an "error" string inside that 200, while a call with no logged-in user
 * gets 401. The mapping row from setUp names the reference date field, the number field, the
 * warning percentage and an optional JQL filter, and tests change and save it to steer the report.
 */
package com.cyririx.jira.plugins.rest;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.cyririx.jira.plugins.STFixture;
import com.cyririx.jira.plugins.ao.STMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.core.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;

/** S9 (report/maintenancePeriod) and S10 (report/supporttracker), each resource created per request. */
public class ReportRestResourceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Formats dates the same way the JSON does, so periods and refDate can be compared as strings.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    private STFixture f;
    /**
     * SUP's mapping row; update() and the JQL test change and save it between reports.
     */
    private STMap map;
    private MutableIssue current;
    private MutableIssue past;

    /** SUP's current contract (10 hours) links DEMO and WEB, its past one DEMO only. */
    @Before
    public void setUp() throws Exception {
        Host.reset(temp.newFolder());
        f = new STFixture(false);
        // created is the reference date, f.hours is the credit field and 80 is the warning
        // percentage, which the report returns as warn.
        map = f.map(f.sup, "created", f.hours, 80, 1, "daily", null);
        past = f.contract(f.sup, "2024", 40, -20, 20.0, f.demo);
        // The two numbers before the credits set the period: 10 and 10 give day(-10) to day(10),
        // as the period label below shows. The "Web only" contract links WEB alone, so it never
        // appears for DEMO.
        current = f.contract(f.sup, "2025", 10, 10, 10.0, f.demo, f.web);
        f.contract(f.sup, "Web only", 10, 10, 5.0, f.web);
    }

    @Test
    public void maintenancePeriodsListTheContractsOfTheProjectNewestFirst() throws Exception {
        // The support project's id is passed as a string and the linked project's id as a long.
        JSONArray range = new JSONObject(entity(Host.create(ReportRestResource.class)
                .getSTMaintenancePeriod(String.valueOf(f.sup.getId()), f.demo.getId()))).getJSONArray("range");
        // Two contracts link DEMO, and current comes before past.
        assertEquals(2, range.length());
        assertEquals((long) current.getId(), range.getJSONObject(0).getLong("key"));
        // A label has the form "<summary> [<start> to <end>]" with yyyy-MM-dd dates.
        assertEquals("2025 [" + day.format(STFixture.day(-10)) + " to " + day.format(STFixture.day(10)) + "]",
                range.getJSONObject(0).getString("value"));
        assertEquals((long) past.getId(), range.getJSONObject(1).getLong("key"));
        // Clearing a contract's end date removes it from the list, leaving one entry.
        past.setCustomFieldValue(f.end, null);
        assertEquals(1, new JSONObject(entity(Host.create(ReportRestResource.class).getSTMaintenancePeriod(
                String.valueOf(f.sup.getId()), f.demo.getId()))).getJSONArray("range").length());

        // DEMO used as the support project fails because DEMO has no mapping row.
        assertEquals("No project mapping is found for project: Demo", new JSONObject(entity(
                Host.create(ReportRestResource.class).getSTMaintenancePeriod(String.valueOf(f.demo.getId()), 1)))
                .getString("error"));
        f.login(null);
        assertEquals(401, Host.create(ReportRestResource.class)
                .getSTMaintenancePeriod(String.valueOf(f.sup.getId()), f.demo.getId()).getStatus());
    }

    @Test
    public void reportSumsTheLinkedProjectsRequestsInThePeriod() throws Exception {
        // Only the hour-bearing requests of linked projects created within day(-10) to day(10)
        // count: 4.0 + 2.5 = 6.5. The request with no hours is not listed, the one dated day(-30)
        // falls before the period, and SUP is not linked by the current contract.
        f.request(f.demo, "First", 4.0);
        f.request(f.web, "Second", 2.5);
        f.request(f.demo, "No hours", null);
        f.request(f.demo, "Before the period", 9.0).setCreated(STFixture.day(-30));
        f.request(f.sup, "Not linked", 9.0);

        JSONObject report = report(f.demo.getId());
        assertEquals(80, report.getDouble("warn"), 0);
        assertEquals("Hours", report.getString("numUnit"));
        assertEquals("Created Date", report.getString("dateField"));
        // allocated is the contract's total credits, 10.0, written as a string, like utilised.
        assertEquals("10.0", report.getString("allocated"));
        assertEquals("6.5", report.getString("utilised"));
        JSONArray requests = report.getJSONArray("map");
        assertEquals(2, requests.length());
        JSONObject first = requests.getJSONObject(0);
        assertEquals("DEMO-1", first.getString("key"));
        assertEquals("First", first.getString("summary"));
        assertEquals("Open", first.getString("status"));
        assertEquals("aui-lozenge-complete", first.getString("statusClass"));
        assertEquals("Unresolved", first.getString("resolution"));
        // refDate is the request's creation date, which is today for requests made in this test.
        assertEquals(day.format(new java.util.Date()), first.getString("refDate"));
        assertEquals(4.0, first.getDouble("creditused"), 0);

        // fred may browse DEMO but not WEB: the report lists only what he may see
        Host.register(PermissionManager.class, new PermissionManager(Host.component(ProjectManager.class),
                Host.component(GlobalPermissionManager.class)) {
            @Override
            public boolean hasPermission(ProjectPermissionKey key, Project project, ApplicationUser user) {
                // Defers to the normal check except for fred on WEB. That leaves fred allowed on
                // DEMO, so his report shows only DEMO's request while WEB's is dropped.
                return super.hasPermission(key, project, user) && !(project == f.web && user == f.fred);
            }
        });
        Host.register(SearchService.class, Host.create(SearchService.class));
        f.login(f.fred);
        assertEquals(List.of("DEMO-1"), keys(report(f.demo.getId())));

        f.login(null);
        // With nobody logged in the report answers 401 instead of a body.
        assertEquals(401, Host.create(ReportRestResource.class)
                .getSupportUtilisationReport(f.demo.getId(), current.getId()).getStatus());
    }

    @Test
    public void referenceFieldsResolveToBuiltInOrCustomFields() throws Exception {
        // DEMO-1 is due at day(2), inside the period, and DEMO-2 at day(20), after it. DEMO-3 has
        // no due date but a release date at day(-1).
        f.request(f.demo, "Due soon", 4.0).setDueDate(STFixture.day(2));
        f.request(f.demo, "Due later", 3.0).setDueDate(STFixture.day(20));
        f.request(f.demo, "Released", 2.0).setCustomFieldValue(f.releaseDate, STFixture.day(-1));

        // With the due date as reference, only DEMO-1 falls in day(-10) to day(10), and its
        // refDate becomes the due date.
        update("due", f.hours.getId());
        JSONObject report = report(f.demo.getId());
        assertEquals("Due Date", report.getString("dateField"));
        assertEquals(List.of("DEMO-1"), keys(report));
        assertEquals(day.format(STFixture.day(2)), report.getJSONArray("map").getJSONObject(0).getString("refDate"));

        // With the custom release date as reference, only DEMO-3 carries one, so it alone is
        // listed.
        update(f.releaseDate.getId(), f.hours.getId());
        report = report(f.demo.getId());
        assertEquals("Release Date", report.getString("dateField"));
        assertEquals(List.of("DEMO-3"), keys(report));

        // An unknown date field id or number field id each gives an error that names the id.
        update("nowhere", f.hours.getId());
        assertEquals("The reference date field [nowhere] cannot be found", report(f.demo.getId()).getString("error"));
        update("created", "customfield_1");
        assertEquals("The reference number field [customfield_1] cannot be found",
                report(f.demo.getId()).getString("error"));
    }

    @Test
    public void mappingJqlNarrowsTheRequestsAndContractsMustFitTheProject() throws Exception {
        f.request(f.demo, "Billable fix", 4.0);
        f.request(f.demo, "Free fix", 3.0);
        // The mapping's JQL narrows the requests: only "Billable fix" matches, so utilised is 4.0
        // rather than 7.0.
        map.setJql("summary ~ billable");
        map.save();
        JSONObject report = report(f.demo.getId());
        assertEquals(List.of("DEMO-1"), keys(report));
        assertEquals("4.0", report.getString("utilised"));

        // The current contract links DEMO and WEB, not SUP itself, so a report on SUP with that
        // contract is refused.
        assertEquals("The maintenance period [" + current.getId() + "] is not linked to project [" + f.sup.getId() + "]",
                report(f.sup.getId()).getString("error"));
        // A contract with no total credits cannot give an allocation, and the error names the
        // contract issue's id.
        current.setCustomFieldValue(f.credits, null);
        assertEquals("The ST: Total Credits custom field is null in issue: " + current.getId(),
                report(f.demo.getId()).getString("error"));
    }

    /**
     * Every report here is taken against the current contract.
     */
    private JSONObject report(long projectId) {
        return new JSONObject(entity(Host.create(ReportRestResource.class)
                .getSupportUtilisationReport(projectId, current.getId())));
    }

    /**
     * Saves new reference field ids on SUP's mapping so that the next report uses them.
     */
    private void update(String dateId, String numberId) {
        map.setDateId(dateId);
        map.setNumberId(numberId);
        map.save();
    }

    /**
     * Fails unless the status is 200, then returns the entity as its JSON string.
     */
    private static String entity(Response response) {
        assertEquals(200, response.getStatus());
        return (String) response.getEntity();
    }

    /**
     * Issue keys of the report's "map" array, in the order the report lists them.
     */
    private static List<String> keys(JSONObject report) {
        List<String> keys = new ArrayList<>();
        JSONArray requests = report.getJSONArray("map");
        for (int i = 0; i < requests.length(); i++) {
            keys.add(requests.getJSONObject(i).getString("key"));
        }
        return keys;
    }
}
