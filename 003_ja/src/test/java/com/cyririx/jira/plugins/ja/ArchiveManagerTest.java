/*
 * Tests the ArchiveManager web action's commands and the archive run. The commands cover the
 * default form, validate, archive, complete, manager, viewer and settings. The run exports
 * matching issues to HTML or PDF, copies their attachments, zips the result and may delete the
 * issues. setUp registers a valid licence and a TransactionTemplate that, after each transaction,
 * appends the newest ArchiveRequest's progress to the progress list, which the run tests compare
 * step by step. It also points the archive home at a temporary folder, sets a request carrying the
 * JSESSIONID cookie s-1 and logs in admin. Only admin is put in jira-administrators, so fred is
 * the user for the denied cases. Runs start the async listener before doArchive.
 */
package com.cyririx.jira.plugins.ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentDirectoryAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManagerImpl;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.cyririx.jira.plugins.ja.ao.ArchiveInfo;
import com.cyririx.jira.plugins.ja.ao.ArchivePermission;
import com.cyririx.jira.plugins.ja.ao.ArchiveRequest;
import com.cyririx.jira.plugins.ja.utils.SettingsUtils;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.java.ao.Query;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;
import standin.Http;

/** A1-A7: the ArchiveManager commands and the archive run, behind a licence that only this test hands in. */
public class ArchiveManagerTest {
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private ApplicationUser admin;
    private ApplicationUser fred;
    private ActiveObjects ao;
    /**
     * Archive home; a run writes into a folder named by the request ID and into a zip of the same
     * name.
     */
    private File archives;
    private Project demo;
    private IssueType bug;
    private Status done;
    /**
     * Progress of the newest ArchiveRequest after each transaction, formatted to three decimals.
     */
    private final List<String> progress = new ArrayList<>();

    /** A test-only licence: valid, evaluation or not. */
    private static PluginLicenseManager licence(boolean evaluation, LicenseError error) {
        PluginLicense licence = new PluginLicense() {
            @Override
            public Option<LicenseError> getError() {
                // A licence with an error is refused: EXPIRED makes every command answer
                // nolicense.
                return error == null ? Option.none() : Option.some(error);
            }

            @Override
            public boolean isEvaluation() {
                return evaluation;
            }
        };
        // PluginLicenseManager is written as a lambda, so it has a single abstract method; this
        // one always returns the licence.
        return () -> Option.some(licence);
    }

    @Before
    public void setUp() throws Exception {
        Host.reset(tempFolder.getRoot());
        Host.register(PluginLicenseManager.class, licence(false, null));
        Host.register(TransactionTemplate.class, new TransactionTemplate() {
            @Override
            public synchronized <T> T execute(TransactionCallback<T> action) {
                // Progress is read after the wrapped transaction has finished, so each entry shows
                // the state that transaction left.
                T result = super.execute(action);
                ArchiveRequest[] requests = ao.find(ArchiveRequest.class);
                if (requests.length > 0) {
                    progress.add(String.format("%.3f", requests[requests.length - 1].getProgress()));
                }
                return result;
            }
        });
        UserManager users = Host.component(UserManager.class);
        admin = users.createUser("admin", "Admin", "admin@example.com");
        fred = users.createUser("fred", "Fred", "fred@example.com");
        GroupManager groups = Host.component(GroupManager.class);
        groups.addUserToGroup(admin, groups.createGroup("jira-administrators"));
        ProjectManager projects = Host.component(ProjectManager.class);
        demo = projects.createProject("DEMO", "Demo", admin);
        projects.createProject("OPS", "Operations", admin);
        ConstantsManager constants = Host.component(ConstantsManager.class);
        // Bug and Task are inserted in that order, and the form test expects Task's id to be Bug's
        // plus one.
        bug = constants.insertIssueType("Bug", null, null, "A problem", null);
        constants.insertIssueType("Task", null, null, "Work", null);
        done = constants.createStatus("Done", new StatusCategory(3L, "done", "Done", "green"));
        constants.createStatus("Open", new StatusCategory(2L, "new", "To Do", "blue-gray"));
        ao = Host.component(ActiveObjects.class);
        archives = tempFolder.newFolder("archives");
        Host.component(SettingsUtils.class).setArchiveHomeDir(archives.getPath());
        // A proxy request that answers getCookies with one JSESSIONID cookie, s-1, and returns
        // null for every other method; the run stores that session id on its request.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getCookies") ? new Cookie[] {new Cookie("JSESSIONID", "s-1")} : null);
        Http.set(request, null);
        logIn(admin);
    }

    @Test
    public void a1DefaultCommandShowsTheFormWithProjectsTypesAndStatusesToAdminsOnly() throws Exception {
        ArchiveManager action = action();

        // With admin logged in, the default command returns form with projects, issue types and
        // statuses as rows of maps.
        assertEquals("form", action.execute());
        assertEquals("DEMO,OPS", join(action.getProject(), "Key"));
        assertEquals(bug.getId() + "," + (Long.parseLong(bug.getId()) + 1), join(action.getIssueType(), "ID"));
        assertEquals("aui-lozenge aui-lozenge-success,aui-lozenge aui-lozenge-complete", join(action.getIssueStatus(), "State"));
        logIn(fred);
        assertEquals("deny", action().execute());
    }

    @Test
    public void everyCommandAnswersNolicenseWithoutAValidLicence() throws Exception {
        // Both a manager with no licence and an expired licence make each of the seven commands
        // answer nolicense.
        for (PluginLicenseManager licences : List.of(new PluginLicenseManagerImpl(), licence(false, LicenseError.EXPIRED))) {
            Host.register(PluginLicenseManager.class, licences);
            ArchiveManager action = action();
            for (String result : new String[] {action.execute(), action.doValidate(), action.doArchive(),
                action.doComplete(), action.doManager(), action.doViewer(), action.doSettings()}) {
                assertEquals("nolicense", result);
            }
        }
    }

    @Test
    public void a2ValidateChecksEachFieldAndTheSearchThenConfirms() throws Exception {
        issue(demo, "2017-06-01");
        ArchiveManager empty = action();
        // Only basic mode and PDF output are set, which yields eight field errors. The PDF option
        // also fails because the PDF viewer plug-in, which the a3 run test enables, is off here.
        empty.setSelectMode("basic");
        empty.setOutputPdf("on");
        assertEquals("form", empty.doValidate());
        assertEquals(new TreeSet<>(List.of("errName", "errDeleteIssue", "errOutputFormat", "errStartDate", "errEndDate",
                "errMsProject", "errMsIssueType", "errMsIssueStatus")), new TreeSet<>(empty.getErrors().keySet()));
        assertTrue(empty.getErrors().get("errOutputFormat").endsWith("PDF format is unavailable."));

        ArchiveManager jql = filled("jql");
        // A blank query and a query that cannot run give different errJQL messages, and a failed
        // query leaves archiveCheck null.
        jql.setJql(" ");
        assertEquals("form", jql.doValidate());
        assertEquals("Please enter a working JQL query", jql.getErrors().get("errJQL"));
        jql = filled("jql");
        jql.setJql("project = ");
        assertEquals("form", jql.doValidate());
        assertEquals("Unable to execute JQL Query, please confirm your JQL statement", jql.getErrors().get("errJQL"));
        assertNull(jql.archiveCheck());

        ArchiveManager none = filled("basic");
        // The only issue was created in 2017, so a 2018 range finds nothing.
        none.setStartDate("2018-01-01");
        none.setEndDate("2018-12-31");
        assertEquals("form", none.doValidate());
        assertEquals("No issue found based on your Archive Settings", none.getErrors().get("errGeneral"));

        ArchiveManager basic = filled("basic");
        assertEquals("confirm", basic.doValidate());
        assertEquals(1, basic.getNoIssue());
        jql = filled("jql");
        jql.setJql("project = DEMO");
        assertEquals("confirm", jql.doValidate());
        logIn(fred);
        assertEquals("deny", filled("basic").doValidate());
    }

    @Test
    public void a2TheLimitIs25000IssuesAndAnEvaluationLicenceTakesTheFirst20() throws Exception {
        IssueManager issues = Host.component(IssueManager.class);
        // 25001 Done Bugs in DEMO exceed the limit, and the error starts by giving the count
        // found.
        for (int i = 0; i < 25001; i++) {
            issues.createIssue(demo, bug, "issue " + i, admin).setStatus(done);
        }
        ArchiveManager tooMany = filled("jql");
        tooMany.setJql("project = DEMO");
        assertEquals("form", tooMany.doValidate());
        assertTrue(tooMany.getErrors().get("errGeneral").startsWith("Your query resulted in too many issues (25001 found"));

        // With an evaluation licence the same query is accepted but archiveCheck holds only the
        // first 20 issues.
        Host.register(PluginLicenseManager.class, licence(true, null));
        ArchiveManager evaluation = filled("jql");
        evaluation.setJql("project = DEMO");
        assertEquals("confirm", evaluation.doValidate());
        assertTrue(evaluation.isUsingEvaluationLicense());
        assertEquals(20, evaluation.archiveCheck().getResults().size());
    }

    @Test
    public void a3ArchiveRunExportsEachIssueWithItsAttachmentsZipsAndRecordsTheRequest() throws Exception {
        // Enabling the PDF viewer plug-in makes PDF output available, and the listener must be
        // running before the run starts.
        Host.component(PluginAccessor.class).enablePlugin("com.midori.jira.plugin.pdfview");
        Host.component(AsyncEventListenerImpl.class).afterPropertiesSet();
        MutableIssue first = issue(demo, "2017-06-01");
        // Two attachments share the name log.txt and a creation time. The first keeps its name,
        // and the second is saved as log_ followed by the yyMMdd_hhmmss of that time, as copy is
        // built below.
        Timestamp created = Timestamp.valueOf("2017-06-02 15:04:05");
        attach(first, 1L, "log.txt", created, "first");
        attach(first, 2L, "log.txt", created, "second");
        issue(demo, "2017-06-03");
        ArchiveManager start = filled("basic");
        start.setOutputPdf("on");
        start.setBtnAction("start");

        // By the time doArchive returns "archive", the run has completed, as the assertions on the
        // stored request show.
        assertEquals("archive", start.doArchive());

        ArchiveRequest request = ao.get(ArchiveRequest.class, start.getRequestId());
        // Status, progress, issue count, session id and user are joined so one assertion checks
        // them all.
        assertEquals("Completed|1.0|2|s-1|admin", request.getStatus() + "|" + request.getProgress() + "|"
                + request.getSize() + "|" + request.getJSESSIONID() + "|" + request.getUserName());
        assertEquals(archives.getPath() + File.separator + request.getID() + File.separator, request.getArchivePath());
        // One entry per transaction: export moves in steps of 0.45 to 0.9 for the two issues,
        // three steps of about 0.033 then reach 1.0, and later transactions leave it at 1.0.
        assertEquals("[0.000, 0.450, 0.900, 0.933, 0.967, 1.000, 1.000, 1.000]", progress.toString());
        String copy = "log_" + new SimpleDateFormat("yyMMdd_hhmmss").format(created) + ".txt";
        File issueFolder = new File(archives, request.getID() + "/DEMO/DEMO-1");
        assertEquals("first|second", read(new File(issueFolder, "log.txt")) + "|" + read(new File(issueFolder, copy)));
        assertTrue(read(new File(archives, request.getID() + "/DEMO/DEMO-1.html")).contains("<b>Attachments:</b>"));
        assertTrue(read(new File(archives, request.getID() + "/DEMO/DEMO-2.pdf")).startsWith("%PDF-1.4"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(archives, request.getID() + ".zip"))) {
            zip.stream().map(ZipEntry::getName).sorted().forEach(entries::add);
        }
        String id = String.valueOf(request.getID());
        // The zip holds, under the request ID, an HTML and a PDF per issue and DEMO-1's folder
        // with both attachment copies.
        assertEquals(List.of(id + "/DEMO/DEMO-1.html", id + "/DEMO/DEMO-1.pdf", id + "/DEMO/DEMO-1/log.txt",
                id + "/DEMO/DEMO-1/" + copy, id + "/DEMO/DEMO-2.html", id + "/DEMO/DEMO-2.pdf"), entries);
        ArchiveInfo info = ao.find(ArchiveInfo.class, Query.select().where("REQUEST_ID = ?", request.getID()))[0];
        JSONArray issues = new JSONArray(info.getMessage());
        // The info message is a JSON array with each issue's key and its count of copied files: 2
        // for DEMO-1 and 0 for DEMO-2.
        assertEquals("DEMO-1:2,DEMO-2:0", issues.getJSONObject(0).getString("key") + ":" + issues.getJSONObject(0).getInt("file")
                + "," + issues.getJSONObject(1).getString("key") + ":" + issues.getJSONObject(1).getInt("file"));
        assertNull(info.getErrors());
        // rbDeleteIssue is NO, so both issues survive the run.
        assertEquals(2, Host.component(IssueManager.class).getAllIssues().size());

        ArchiveManager back = filled("basic");
        // "back" returns to the form without creating another request, leaving one.
        back.setBtnAction("back");
        assertEquals("form", back.doArchive());
        assertEquals(1, ao.find(ArchiveRequest.class).length);
    }

    @Test
    public void a3DeletingRunTakesHalfForExportAndHalfForDeleteAndAFailedZipIsAnError() throws Exception {
        issue(demo, "2017-06-01");
        issue(demo, "2017-06-02");
        // A folder named 1.zip stands where request 1's zip must go, so zipping fails.
        new File(archives, "1.zip").mkdirs();
        deletingRun();

        // Two issues give four equal steps of 0.225 from 0 to 0.9, then 1.0.
        assertEquals("[0.000, 0.225, 0.450, 0.675, 0.900, 1.000, 1.000]", progress.toString());
        // Both issues are deleted even though the run's status ends as Error.
        assertEquals(0, Host.component(IssueManager.class).getAllIssues().size());
        assertEquals("Error", ao.get(ArchiveRequest.class, 1).getStatus());
        assertTrue(ao.find(ArchiveInfo.class)[0].getErrors().startsWith("Write permission issue - Unable to create zip"));
    }

    @Test
    public void a3DeletingRunKeepsTheIssuesAfterAFailureOrWithAnAttachmentLeftBehind() throws Exception {
        MutableIssue first = issue(demo, "2017-06-01");
        attach(first, 1L, "log.txt", null, "first");
        // The second attachment has no file in the attachment folder, so DEMO-1's attachment copy
        // fails.
        first.addAttachment(new Attachment(2L, "lost.txt", null));
        for (String created : new String[] {"2017-06-02", "2017-06-03", "2017-06-04"}) {
            issue(demo, created);
        }
        // A folder at DEMO-3.html stands where DEMO-3's HTML export must be written.
        new File(archives, "1/DEMO/DEMO-3.html").mkdirs();
        deletingRun();

        // Of the four issues created, three remain after this run.
        assertEquals(3, Host.component(IssueManager.class).getAllIssues().size());
        assertTrue(ao.find(ArchiveInfo.class)[0].getErrors().startsWith("Failed to copy the attachments of: DEMO-1"));
    }

    @Test
    public void a3DeletingRunKeepsAnIssueItCouldNotExport() throws Exception {
        issue(demo, "2017-06-01");
        // A plain file named 1 occupies the path of request 1's folder, so DEMO-1 cannot be
        // exported and is kept. The errors text is that single line with its line separator.
        Files.write(new File(archives, "1").toPath(), new byte[] {1});
        deletingRun();

        assertEquals(1, Host.component(IssueManager.class).getAllIssues().size());
        assertEquals("Failed to create human-readable issue for: DEMO-1" + System.lineSeparator(),
                ao.find(ArchiveInfo.class)[0].getErrors());
    }

    @Test
    public void a4CompleteShowsPathAndCountOrTheErrorsOrStaysOnArchive() throws Exception {
        // Creation and completion times use the yyyy/MM/dd HH:mm:ss form.
        ArchiveRequest completed = request("Completed", "2017/08/04 10:00:00", "2017/08/04 10:00:05");
        completed.setArchivePath("/archives/1/");
        completed.setSize(3);
        completed.save();
        ArchiveRequest failed = request("Error", null, null);
        ArchiveInfo info = ao.create(ArchiveInfo.class);
        info.setRequestID(failed.getID());
        // Stored errors are one per line, and doComplete splits them into the action's error
        // messages.
        info.setErrors("disk full" + System.lineSeparator() + "no zip" + System.lineSeparator());
        info.save();
        // A request whose status is neither Completed nor Error keeps doComplete on the archive
        // page.
        ArchiveRequest running = request("Exporting issues into HTML format: 1 of 3", null, null);

        ArchiveManager action = action();
        action.setRequestId(completed.getID());
        assertEquals("complete", action.doComplete());
        assertEquals("/archives/1/|3", action.getArchivePath() + "|" + action.getNoIssue());
        action = action();
        action.setRequestId(failed.getID());
        assertEquals("fail", action.doComplete());
        assertEquals(List.of("disk full", "no zip"), new ArrayList<>(action.getErrorMessages()));
        action = action();
        action.setRequestId(running.getID());
        assertEquals("archive", action.doComplete());
    }

    @Test
    public void a5ManagerListsTheCompletedArchivesNewestFirstThatTheUserMaySee() throws Exception {
        // Start and end are 1 day, 1 hour, 2 minutes and 3 seconds apart, which the Duration
        // string spells out.
        ArchiveRequest basic = request("Completed", "2017/08/04 10:00:00", "2017/08/05 11:02:03");
        basic.setSelectMode("basic");
        basic.setMsProject("DEMO,OPS");
        basic.setMsIssueStatus(done.getId());
        basic.setMsIssueType(bug.getId());
        basic.save();
        request("Error", null, null);
        // Equal start and end give an empty Duration, and the zip written for it makes Exist true.
        ArchiveRequest jql = request("Completed", "2017/08/04 10:00:00", "2017/08/04 10:00:00");
        Files.write(new File(archives, jql.getID() + ".zip").toPath(), new byte[] {1});

        ArchiveManager action = action();
        assertEquals("manager", action.doManager());
        List<HashMap> history = action.getArchiveHistory();
        // The Error request is not listed, and jql, created after basic, comes first.
        assertEquals(List.of(jql.getID(), basic.getID()), List.of(history.get(0).get("ID"), history.get(1).get("ID")));
        assertEquals(true, history.get(0).get("Exist"));
        assertEquals("", history.get(0).get("Duration"));
        assertEquals("project = DEMO", ((Map) history.get(0).get("Details")).get("JQL"));
        assertEquals("1days 1hrs 2mins 3secs ", history.get(1).get("Duration"));
        // The stored project list "DEMO,OPS" comes back split into an array.
        assertEquals("OPS", ((String[]) ((Map) history.get(1).get("Details")).get("Projects"))[1]);
        assertEquals("Admin", history.get(1).get("DisplayName"));

        logIn(fred);
        // doManager refuses fred, yet getArchiveHistory still runs for him and shows nothing until
        // basic is given a public permission row.
        assertEquals("deny", action().doManager());
        assertEquals(0, action().getArchiveHistory().size());
        ArchivePermission permission = ao.create(ArchivePermission.class);
        permission.setArchiveRequestID(basic.getID());
        permission.setPublicPermission("true");
        permission.save();
        assertEquals(basic.getID(), action().getArchiveHistory().get(0).get("ID"));
    }

    @Test
    public void compareDateTimeLeavesOutZeroPartsAndUnreadableOrNegativeSpans() {
        ArchiveManager action = action();
        // A span that runs backwards, a start in an unreadable form and a null start each give an
        // empty string.
        assertEquals("", action.compareDateTime("2017/08/04 12:00:00", "2017/08/04 10:00:00"));
        assertEquals("", action.compareDateTime("2017-08-04 10:00:00", "2017/08/04 10:00:00"));
        assertEquals("", action.compareDateTime(null, "2017/08/04 10:00:00"));
    }

    @Test
    public void isValidDateTakesOnlyARealDateWrittenAsYyyyMmDd() {
        // Surrounding spaces are trimmed, and 2016-02-29 is valid since 2016 is a leap year. A
        // single-digit month or day, 2017-02-29 and null are all refused.
        assertTrue(ArchiveManager.isValidDate(" 2016-02-29 "));
        for (String date : new String[] {null, "2017-8-4", "2017-02-29"}) {
            assertFalse(date, ArchiveManager.isValidDate(date));
        }
    }

    @Test
    public void a6ViewerTellsWhetherTheArchiveHomeHoldsArchives() throws Exception {
        // fred may use the viewer; only a call with nobody logged in is denied.
        logIn(fred);
        ArchiveManager empty = action();
        assertEquals("viewer", empty.doViewer());
        assertTrue(empty.getContent().startsWith("<p>No archive history found"));
        // Any folder in the archive home makes the viewer ask for a selection instead of reporting
        // no history.
        new File(archives, "1").mkdirs();
        ArchiveManager filled = action();
        assertEquals("viewer", filled.doViewer());
        assertEquals("<p>Please select an archived folder to view issue(s).</p>", filled.getContent());
        logIn(null);
        assertEquals("deny", action().doViewer());
    }

    @Test
    public void a7SettingsStoresAPostedArchiveHomeForAdminsOnly() throws Exception {
        File other = tempFolder.newFolder("other");
        logIn(fred);
        ArchiveManager denied = action();
        denied.setArchiveHome(other.getPath());
        assertEquals("deny", denied.doSettings());
        // fred's post is denied and the home is unchanged; the stored path comes back with a
        // trailing separator.
        assertEquals(archives.getPath() + File.separator, denied.getArchiveHome());

        logIn(admin);
        ArchiveManager settings = action();
        settings.setArchiveHome(other.getPath());
        assertEquals("settings", settings.doSettings());
        assertEquals(other.getPath() + File.separator, settings.getArchiveHome());

        // A web sudo check that throws makes doSettings answer "none" and leaves the home as it
        // was.
        Host.register(WebSudoManager.class, new WebSudoManager() {
            @Override
            public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
                throw new WebSudoSessionException("no web sudo");
            }

            @Override
            public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
            }
        });
        ArchiveManager noSudo = action();
        noSudo.setArchiveHome(archives.getPath());
        assertEquals("none", noSudo.doSettings());
        assertEquals(other.getPath() + File.separator, noSudo.getArchiveHome());
    }

    /** The form's start of a basic run that deletes what it archived, with the listener registered as the plug-in does. */
    private void deletingRun() throws Exception {
        // The listener must be running before the run starts, as in the a3 export test.
        Host.component(AsyncEventListenerImpl.class).afterPropertiesSet();
        ArchiveManager start = filled("basic");
        start.setRbDeleteIssue("YES");
        start.setBtnAction("start");
        assertEquals("archive", start.doArchive());
    }

    /**
     * A valid form: a 2017 range, DEMO, Bug, Done, HTML output and no deletion. Each test changes
     * only the part it checks.
     */
    private ArchiveManager filled(String mode) {
        ArchiveManager action = action();
        action.setName("2017 issues");
        action.setSelectMode(mode);
        action.setRbDeleteIssue("NO");
        action.setOutputHtml("on");
        action.setStartDate("2017-01-01");
        action.setEndDate("2017-12-31");
        action.setMsProject(new String[] {"DEMO"});
        action.setMsIssueType(new String[] {bug.getId()});
        action.setMsIssueStatus(new String[] {done.getId()});
        return action;
    }

    /**
     * A Done Bug created at noon on the given day, so the filled form matches it whenever the day
     * is in 2017.
     */
    private MutableIssue issue(Project project, String created) {
        MutableIssue issue = Host.component(IssueManager.class).createIssue(project, bug, "Issue of " + created, admin);
        issue.setStatus(done);
        issue.setCreated(Timestamp.valueOf(created + " 12:00:00"));
        return issue;
    }

    /**
     * Writes the content into the issue's attachment folder as a file named by the attachment id,
     * then records the attachment on the issue.
     */
    private void attach(MutableIssue issue, Long id, String name, Timestamp created, String content) throws Exception {
        File folder = Host.component(AttachmentDirectoryAccessor.class).getAttachmentDirectory(issue);
        folder.mkdirs();
        Files.write(new File(folder, String.valueOf(id)).toPath(), content.getBytes(StandardCharsets.UTF_8));
        issue.addAttachment(new Attachment(id, name, created));
    }

    /**
     * A stored request in jql mode for DEMO; its name repeats its status.
     */
    private ArchiveRequest request(String status, String created, String completed) {
        ArchiveRequest request = ao.create(ArchiveRequest.class);
        request.setName(status);
        request.setStatus(status);
        request.setSelectMode("jql");
        request.setJql("project = DEMO");
        request.setUserName("admin");
        request.setCreated(created);
        request.setCompleted(completed);
        request.save();
        return request;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Joins one column of the form's rows with commas so a list can be checked in one assertion.
     */
    private static String join(List<HashMap> rows, String key) {
        List<String> values = new ArrayList<>();
        rows.forEach(row -> values.add(String.valueOf(row.get(key))));
        return String.join(",", values);
    }

    /**
     * A new action per call, so no field set by an earlier command carries over.
     */
    private static ArchiveManager action() {
        return Host.create(ArchiveManager.class);
    }

    /**
     * Passing null leaves nobody logged in.
     */
    private static void logIn(ApplicationUser user) {
        Host.component(JiraAuthenticationContext.class).setLoggedInUser(user);
    }
}
