/*
 * Builds, in a Host already reset by the caller, the users, statuses, issue types, custom fields
 * and projects that the support tracker tests share. It then starts the event listener and logs
 * the administrator in. The constructor registers the linked-projects field type and its searcher
 * before any field of that type is created, and starts the listener last, once fields and projects
 * exist. After construction, tests add mapping rows with map, contracts with contract and tracked
 * requests with request, and read results back through comments. Every contract date comes from
 * day, which counts from midnight of the current local date.
 */
package com.cyririx.jira.plugins;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.customfield.MultiProjectCFType;
import com.cyririx.jira.plugins.customfield.MultiProjectSearcher;
import com.cyririx.jira.plugins.event.STAsyncEventListenerImpl;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import standin.Host;
import standin.SystemFieldType;

/**
 * The support tracker's small test data, made through the stand-in host's services as the example wires them:
 * an admin and a plain user, the "tracking" status, the four ST fields, an "Hours" number field and a date field,
 * the projects SUP (support tracking) and DEMO and WEB (tracked), and the listener registered.
 */
public class STFixture {
    public final ApplicationUser admin;
    public final ApplicationUser fred;
    public final Project sup;
    public final Project demo;
    public final Project web;
    /**
     * Linked projects, contract start, contract end and total credits are the four ST fields each
     * contract issue gets.
     */
    public final CustomField linked;
    public final CustomField start;
    public final CustomField end;
    public final CustomField credits;
    public final CustomField hours;
    public final CustomField releaseDate;
    private final Status open;
    private final Status tracking;
    private final IssueType contractType;
    private final IssueType task;

    /** In a freshly reset host; with licensed, the PluginLicenseManager is the test's own that returns a licence. */
    public STFixture(boolean licensed) throws Exception {
        // Runs before anything else is set up, so the licence manager is registered before the
        // listener or any other component below is created.
        if (licensed) {
            licence();
        }
        UserManager users = Host.component(UserManager.class);
        admin = users.createUser("admin", "Admin", "admin@example.com");
        fred = users.createUser("fred", "Fred", "fred@example.com");
        GroupManager groups = Host.component(GroupManager.class);
        // Membership of jira-administrators makes admin an administrator, while fred joins no
        // group.
        groups.addUserToGroup(admin, groups.createGroup("jira-administrators"));
        ConstantsManager constants = Host.component(ConstantsManager.class);
        // The two statuses sit in different categories: "To Do" for open requests and "In
        // Progress" for tracked contracts.
        open = constants.createStatus("Open", new StatusCategory(2L, "new", "To Do", "blue-gray"));
        tracking = constants.createStatus("tracking", new StatusCategory(4L, "indeterminate", "In Progress", "yellow"));
        contractType = constants.insertIssueType("Support Tracker", null, null, "A support contract", null);
        task = constants.insertIssueType("Task", null, null, "A task", null);
        // The linked-projects type is created through Host and registered under its module key,
        // with its searcher registered for that key, before field() looks either one up. Otherwise
        // the linked field would be created without a searcher.
        MultiProjectCFType multiProject = Host.create(MultiProjectCFType.class);
        multiProject.init("com.cyririx.jira.plugins.SupportTracker:multi-project", "Project Picker (multiple projects)");
        Host.component(CustomFieldManager.class).addCustomFieldType(multiProject);
        Host.component(CustomFieldManager.class).addCustomFieldSearcher("com.cyririx.jira.plugins.SupportTracker:multiprojsearcher",
                Host.create(MultiProjectSearcher.class), multiProject.getKey());
        // linked uses the plugin's own type key; all the other fields use system types from
        // SystemFieldType.
        linked = field("ST: Linked Project(s)", "com.cyririx.jira.plugins.SupportTracker:multi-project");
        start = field("ST: Contract Start Date", SystemFieldType.DATE_PICKER);
        end = field("ST: Contract End Date", SystemFieldType.DATE_PICKER);
        credits = field("ST: Total Credits", SystemFieldType.NUMBER);
        hours = field("Hours", SystemFieldType.NUMBER);
        releaseDate = field("Release Date", SystemFieldType.DATE_PICKER);
        ProjectManager projects = Host.component(ProjectManager.class);
        sup = projects.createProject("SUP", "Support", admin);
        demo = projects.createProject("DEMO", "Demo", admin);
        web = projects.createProject("WEB", "Web", admin);
        // Starts the event listener only after fields and projects exist, then logs the
        // administrator in so that later calls run as admin.
        Host.component(STAsyncEventListenerImpl.class).afterPropertiesSet();
        login(admin);
    }

    /** Registers the test's own PluginLicenseManager, which returns a valid licence. */
    public static void licence() {
        // Only getError and isEvaluation are overridden, reporting no error and not an evaluation
        // licence.
        PluginLicense licence = new PluginLicense() {
            @Override
            public Option<LicenseError> getError() {
                return Option.none();
            }

            @Override
            public boolean isEvaluation() {
                return false;
            }
        };
        // The registered lambda answers Option.some(licence) each time, so every licence lookup
        // sees this valid, non-evaluation licence.
        Host.register(PluginLicenseManager.class, () -> Option.some(licence));
    }

    public static CustomField field(String name, String typeKey) throws Exception {
        CustomFieldManager fields = Host.component(CustomFieldManager.class);
        CustomFieldType<?, ?> type = fields.getCustomFieldType(typeKey);
        List<CustomFieldSearcher> searchers = fields.getCustomFieldSearchers(type);
        // The field's name doubles as its description. It takes the first searcher registered for
        // the type, or none when there is none, and applies in the global context.
        return fields.createCustomField(name, name, type, searchers.isEmpty() ? null : searchers.get(0),
                Arrays.asList(GlobalIssueContext.getInstance()),
                new ArrayList<>());
    }

    public void login(ApplicationUser user) {
        Host.component(JiraAuthenticationContext.class).setLoggedInUser(user);
    }

    /** The mapping row of a support-tracking project, as StMapConfig saves it. */
    public STMap map(Project project, String dateId, CustomField number, double warning, int notify, String frequency,
                     String jql) {
        // The keys are STMap column names. JQL is put only when given, so a null jql leaves the
        // column unset instead of storing null; the row is then created through ActiveObjects and
        // returned.
        Map<String, Object> row = new HashMap<>();
        row.put("PROJ_ID", project.getId());
        row.put("PROJ_NAME", project.getName());
        row.put("VALID", true);
        row.put("DATE_ID", dateId);
        row.put("NUMBER_ID", number.getId());
        row.put("WARNING_LEVEL", warning);
        row.put("NOTIFY_LEVEL", notify);
        row.put("FREQUENCY", frequency);
        if (jql != null) {
            row.put("JQL", jql);
        }
        return Host.component(ActiveObjects.class).create(STMap.class, row);
    }

    /** A tracking contract from daysBefore days ago to daysAfter days ahead, over the given credits. */
    public MutableIssue contract(Project stProject, String summary, int daysBefore, int daysAfter, double credit,
                                 Project... tracked) {
        // Created by admin in the given project with the contract issue type, then moved straight
        // to tracking.
        MutableIssue issue = Host.component(IssueManager.class).createIssue(stProject, contractType, summary, admin);
        issue.setStatus(tracking);
        // The linked field holds the tracked projects' ids as strings, so projects with ids 10001
        // and 10002 give ["10001", "10002"].
        issue.setCustomFieldValue(linked, Arrays.stream(tracked).map(p -> String.valueOf(p.getId()))
                .collect(Collectors.toList()));
        // Both dates fall at midnight. For example, contract(sup, "x", 10, 20, 40) runs from 10
        // days ago to 20 days ahead over 40 credits.
        issue.setCustomFieldValue(start, day(-daysBefore));
        issue.setCustomFieldValue(end, day(daysAfter));
        issue.setCustomFieldValue(credits, credit);
        return issue;
    }

    /** An open request (task) of a tracked project that used this many hours (null: none). */
    public MutableIssue request(Project project, String summary, Double used) {
        MutableIssue issue = Host.component(IssueManager.class).createIssue(project, task, summary, admin);
        // Requests stay open with the task type; a null used leaves Hours empty.
        issue.setStatus(open);
        issue.setCustomFieldValue(hours, used);
        return issue;
    }

    /** Midnight of today plus the given days. */
    public static Timestamp day(int days) {
        // Both today and Timestamp.valueOf use the JVM's default zone, so day(0) is this local
        // midnight and day(-3) the midnight three days earlier.
        return Timestamp.valueOf(LocalDate.now().plusDays(days).atStartOfDay());
    }

    public List<String> comments(MutableIssue issue) {
        // Returns only the comment bodies, in the order CommentManager lists them.
        return Host.component(CommentManager.class).getComments(issue).stream().map(Comment::getBody)
                .collect(Collectors.toList());
    }
}
