/*
 * Drives the archiver REST resource against real folders, zip files and AO rows built by each
 * test. setUp resets the host on a fresh temporary root, creates an administrator and a support
 * user, the DEMO and OPS projects and an "archives" home, then logs in as the administrator. Tests
 * build archive layouts with archive(id) and request rows with request(), then call a new resource
 * from resource() and check status codes, entities and files on disk. Access tests switch users
 * with logIn; permit writes permissions as the administrator and hands control back to the support
 * user, so call order matters.
 */
package com.cyririx.jira.plugins.ja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.cyririx.jira.plugins.ja.ao.ArchiveInfo;
import com.cyririx.jira.plugins.ja.ao.ArchivePermission;
import com.cyririx.jira.plugins.ja.ao.ArchiveRequest;
import com.cyririx.jira.plugins.ja.utils.SettingsUtils;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;
import javax.ws.rs.core.Response;
import net.java.ao.Query;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;

/** A4 and A6-A12: the archiver's REST resource over archive folders, zips and AO rows made here. */
public class ArchiverResourceTest {
    /**
     * Each test gets a new root, deleted afterwards, and the host and the archive home both live
     * under it, so no files or settings carry over between tests.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private ApplicationUser admin;
    private ApplicationUser fred;
    /**
     * The same AO component the resource is created against, so rows made or read here are the
     * ones the resource sees.
     */
    private ActiveObjects ao;
    private File archives;
    /**
     * Kept for role assignment in the permission test; OPS only appears as a key inside permission
     * strings.
     */
    private Project demo;

    @Before
    public void setUp() throws IOException {
        // Runs before any component lookup so the users, groups, projects and settings below are
        // all created against this test's root.
        Host.reset(tempFolder.getRoot());
        UserManager users = Host.component(UserManager.class);
        admin = users.createUser("admin", "Admin", "admin@example.com");
        fred = users.createUser("fred", "Fred", "fred@example.com");
        GroupManager groups = Host.component(GroupManager.class);
        // The administrators group is what checkAdmin and the admin-only endpoints answer to; the
        // other user is only in "support".
        groups.addUserToGroup(admin, groups.createGroup("jira-administrators"));
        groups.addUserToGroup(fred, groups.createGroup("support"));
        ProjectManager projects = Host.component(ProjectManager.class);
        demo = projects.createProject("DEMO", "Demo", admin);
        projects.createProject("OPS", "Operations", admin);
        ao = Host.component(ActiveObjects.class);
        archives = tempFolder.newFolder("archives");
        // Stored with a trailing separator added, as a7 checks.
        Host.component(SettingsUtils.class).setArchiveHomeDir(archives.getPath());
        // Most tests act as the administrator; those needing the support user switch with logIn
        // themselves.
        logIn(admin);
    }

    @Test
    public void a4GetProgressAnswersTheProgressAndStatusOfTheRequest() {
        ArchiveRequest request = request();
        request.setProgress(0.45);
        request.setStatus("Exporting issues into HTML format: 1 of 2");
        request.save();

        // getProgress is looked up by the request's AO id and answers a JSON string carrying
        // "progress" and "status".
        JSONObject progress = new JSONObject((String) resource().getProgress(request.getID()).getEntity());

        assertEquals(0.45, progress.getDouble("progress"), 0.0001);
        assertEquals("Exporting issues into HTML format: 1 of 2", progress.getString("status"));
    }

    @Test
    public void a6ViewerShowsTheTreeTheIssueWithItsAttachmentsThePdfAndTheAttachment() throws Exception {
        File pdf = archive(1);
        ArchiverResource resource = resource();

        // Child ids are paths relative to the archive home; the DEMO-1 attachment folder is not
        // listed, so the tree for archive 1 has exactly the two file nodes.
        JSONArray tree = new JSONArray((String) resource.getDirectories(1).getEntity());
        assertEquals(1, tree.length());
        assertEquals("DEMO", tree.getJSONObject(0).getString("text"));
        List<String> ids = new ArrayList<>();
        for (Object child : tree.getJSONObject(0).getJSONArray("children")) {
            ids.add(((JSONObject) child).getString("id"));
        }
        // A null comparator sorts by natural String order, so the check does not depend on
        // directory listing order.
        ids.sort(null);
        assertEquals(List.of("1/DEMO/DEMO-1.html", "1/DEMO/DEMO-2.pdf"), ids);

        // The file's plain "Attachments:" row comes back as "Downloadable Attachments:" with links
        // whose file parameter is the URL-encoded path (each "/" becomes %2F), while the Status
        // row at the end is kept as written.
        String html = (String) resource.loadIssue("1/DEMO/DEMO-1.html").getEntity();
        assertTrue(html.contains("<b>Downloadable Attachments:</b>"));
        assertTrue(html.contains("/rest/archiver/1.0/getAttachment?file=1%2FDEMO%2FDEMO-1%2Flog.txt\" download>log.txt</a>"));
        assertTrue(html.endsWith("</td></tr><tr><td><b>Status:</b></td><td>Done</td></tr></table></body></html>"));

        // The PDF gets a viewer page and, with no DEMO-2 folder here, no attachment list.
        String viewer = (String) resource.loadIssue("1/DEMO/DEMO-2.pdf").getEntity();
        assertTrue(viewer.contains("<iframe id=\"pdf-viewer\""));
        assertFalse(viewer.contains("Attachments:"));
        // getPdfData returns the file's bytes Base64-encoded, so decoding them must give back the
        // file exactly.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()),
                Base64.getDecoder().decode((byte[]) resource.getPdfData("1/DEMO/DEMO-2.pdf").getEntity()));

        // The entity is the attachment File itself, and Content-Disposition quotes its name.
        Response attachment = resource.getAttachment("1/DEMO/DEMO-1/log.txt");
        assertEquals(new File(archives, "1/DEMO/DEMO-1/log.txt").getCanonicalFile(),
                ((File) attachment.getEntity()).getCanonicalFile());
        assertEquals("attachment; filename=\"log.txt\"", attachment.getMetadata().getFirst("Content-Disposition"));
    }

    @Test
    public void a6AttachmentNamesAreEscapedBesideTheIssueAndThePdf() throws Exception {
        archive(1);
        // Gives the PDF an attachment folder too, so both views render a link list.
        new File(archives, "1/DEMO/DEMO-2").mkdirs();
        write(new File(archives, "1/DEMO/DEMO-1/<i>a.txt"), "a");
        write(new File(archives, "1/DEMO/DEMO-2/<i>a.txt"), "a");
        for (String path : new String[] {"1/DEMO/DEMO-1.html", "1/DEMO/DEMO-2.pdf"}) {
            String html = (String) resource().loadIssue(path).getEntity();
            // The slash before the name is percent-encoded, but the angle brackets come out as
            // HTML entities in both the href and the link text.
            assertTrue(html, html.contains("%2F&lt;i&gt;a.txt\" download>&lt;i&gt;a.txt</a>"));
        }
    }

    @Test
    public void a6PathsOutsideTheirArchiveFolderOrNotPdfAreRefused() throws Exception {
        archive(1);
        archive(2);
        ArchiverResource resource = resource();

        // "1/../2/..." stays inside the archive home but leaves archive 1's folder, so it is
        // refused even though the file exists in archive 2.
        assertEquals(400, resource.loadIssue("1/../2/DEMO/DEMO-1.html").getStatus());
        assertEquals(400, resource.getAttachment("1/../2/DEMO/DEMO-1/log.txt").getStatus());
        assertEquals(400, resource.getPdfData("../outside.pdf").getStatus());
        assertEquals(400, resource.getPdfData("1/../2/DEMO/DEMO-2.pdf").getStatus());
        // A path that exists but is not a PDF is refused by getPdfData.
        assertEquals(400, resource.getPdfData("1/DEMO/DEMO-1.html").getStatus());
        // loadIssue answers an unsupported type with a message entity rather than the 400 used for
        // escaping paths.
        assertEquals("<p>Unknown / unsupported file type for viewing.</p>",
                resource.loadIssue("1/DEMO/DEMO-1/log.txt").getEntity());
    }

    @Test
    public void a7UpdateArchiveHomeChecksThePathAndStoresItWithATrailingSeparator() throws Exception {
        File file = tempFolder.newFile("plain.txt");
        File other = tempFolder.newFolder("other");
        ArchiverResource resource = resource();

        assertBadRequest("Provided home directory is empty.", resource.updateArchiveHome(""));
        assertBadRequest("Provided home directory does not exist.", resource.updateArchiveHome("/no/such/dir"));
        assertBadRequest("Provided home directory is not a directory.", resource.updateArchiveHome(file.getPath()));
        // All three refused updates leave the stored home unchanged.
        assertEquals(archives.getPath() + File.separator,
                Host.component(SettingsUtils.class).getArchiveHomeDirFromSettings());

        Response good = resource.updateArchiveHome(other.getPath());
        assertEquals(200, good.getStatus());
        assertEquals(SettingsUtils.SUCCESS_MESSAGE, good.getEntity());
        assertEquals(other.getPath() + File.separator, Host.component(SettingsUtils.class).getArchiveHomeDirFromSettings());
        // The new home is read at call time: archive 7 made under it is listed straight away.
        new File(other, "7/DEMO").mkdirs();
        assertEquals("DEMO", new JSONArray((String) resource.getDirectories(7).getEntity()).getJSONObject(0).get("text"));

        // Once the stored folder is deleted, the getter no longer answers it; the assertion
        // expects a path ending in archives plus a separator.
        FileUtils.deleteDirectory(other);
        assertTrue(Host.component(SettingsUtils.class).getArchiveHomeDirFromSettings()
                .endsWith(File.separator + "archives" + File.separator));
    }

    @Test
    public void a8GetArchiveAnswersTheZipAsAnAttachment() throws Exception {
        archive(3);

        Response response = resource().downloadArchive(3);

        assertEquals(200, response.getStatus());
        assertEquals(new File(archives, "3.zip").getCanonicalFile(), ((File) response.getEntity()).getCanonicalFile());
        // Unlike getAttachment, the zip's file name is not quoted.
        assertEquals("attachment; filename=3.zip", response.getMetadata().getFirst("Content-Disposition"));
    }

    @Test
    public void a9DeleteArchiveRemovesZipAndFolderAndPostStoresTheMessage() throws Exception {
        archive(1);
        // Archive 2 has only a one-byte zip and no folder.
        Files.write(new File(archives, "2.zip").toPath(), new byte[] {1});
        ArchiveRequest request = request();
        ArchiverResource resource = resource();

        assertEquals(200, resource.deleteArchive(1).getStatus());
        assertFalse(new File(archives, "1.zip").exists());
        assertFalse(new File(archives, "1").exists());
        // Deleting an archive already gone, or one with only a zip, answers 204; only the full
        // archive 1 answered 200.
        assertEquals(204, resource.deleteArchive(1).getStatus());
        assertEquals(204, resource.deleteArchive(2).getStatus());

        // The message is HTML-escaped before it is stored.
        resource.updateArchiveMessage(request.getID(), "<b>moved</b> to tape");
        assertEquals("&lt;b&gt;moved&lt;/b&gt; to tape", ao.get(ArchiveRequest.class, request.getID()).getMessage());
        // A blank message stores the default "not found" text instead.
        resource.updateArchiveMessage(request.getID(), " ");
        assertEquals("Archive not found / has been deleted", ao.get(ArchiveRequest.class, request.getID()).getMessage());
    }

    @Test
    public void a10DeleteRequestOnlyOnceItsZipAndFolderAreGone() throws Exception {
        ArchiveRequest request = request();
        ArchiveInfo info = ao.create(ArchiveInfo.class);
        info.setRequestID(request.getID());
        info.save();
        // The archive folder and zip are named by the request's AO id, linking files to the row.
        archive(request.getID());
        ArchiverResource resource = resource();

        assertEquals(404, resource.deleteRequest(99).getStatus());
        // Refused with 403 while the zip and folder both exist, and again below with only the
        // folder left; only once both are gone does the delete succeed.
        assertEquals(403, resource.deleteRequest(request.getID()).getStatus());
        new File(archives, request.getID() + ".zip").delete();
        assertEquals(403, resource.deleteRequest(request.getID()).getStatus());
        FileUtils.deleteDirectory(new File(archives, String.valueOf(request.getID())));

        assertEquals(200, resource.deleteRequest(request.getID()).getStatus());
        assertNull(ao.get(ArchiveRequest.class, request.getID()));
        // The linked ArchiveInfo rows go with the request, checked by their REQUEST_ID column.
        assertEquals(0, ao.find(ArchiveInfo.class, Query.select().where("REQUEST_ID = ?", request.getID())).length);
    }

    @Test
    public void a11SetPermissionCreatesTheRowThenUpdatesItAndGetPermissionReadsIt() {
        ArchiverResource resource = resource();
        // With no row, the answer is "false" with empty project and group lists, joined here as
        // "false||".
        assertEquals("false||", fields(resource.getPermission(5)));

        resource.setPermission(5, "false", "DEMO-All;", "support;");
        // Updates the row the first call created and replaces all three fields, so the group list
        // is cleared.
        resource.setPermission(5, "true", "OPS-10000;", "");

        assertEquals(1, ao.find(ArchivePermission.class).length);
        assertEquals("true|OPS-10000;|", fields(resource.getPermission(5)));
    }

    @Test
    public void a12ListsProjectsGroupsAndWhetherTheUserIsAdmin() {
        ArchiverResource resource = resource();

        JSONArray projects = new JSONArray((String) resource.getProject().getEntity());
        assertEquals("DEMO:Demo,OPS:Operations", pairs(projects));
        JSONArray groups = new JSONArray((String) resource.getGroup().getEntity());
        // Groups use their name as both id and text.
        assertEquals("jira-administrators:jira-administrators,support:support", pairs(groups));
        assertTrue(json(resource.checkAdmin()).getBoolean("admin"));
        logIn(fred);
        // A fresh resource is created after switching users.
        assertFalse(json(resource().checkAdmin()).getBoolean("admin"));
    }

    @Test
    public void adminOnlyEndpointsAnswer401ToOtherUsers() throws Exception {
        archive(1);
        ArchiveRequest request = request();
        logIn(fred);
        ArchiverResource resource = resource();

        for (Supplier<Response> call : List.<Supplier<Response>>of(() -> resource.downloadArchive(1),
                () -> resource.deleteArchive(1), () -> resource.updateArchiveMessage(request.getID(), "x"),
                () -> resource.deleteRequest(request.getID()), () -> resource.getProject(), () -> resource.getGroup(),
                () -> resource.updateArchiveHome(tempFolder.getRoot().getPath()))) {
            assertEquals(401, call.get().getStatus());
        }
        // The refused delete left the zip in place.
        assertTrue(new File(archives, "1.zip").exists());
    }

    @Test
    public void othersSeeAnArchiveThroughItsPublicFlagRoleAllOrGroupList() throws Exception {
        archive(1);
        ProjectRoleManager roles = Host.component(ProjectRoleManager.class);
        ProjectRole developers = roles.createRole("Developers");
        ProjectRole users = roles.createRole("Users");
        // The support user holds Developers on DEMO only and is in no role named Users.
        roles.addUserToRole(fred, demo, developers);
        logIn(fred);

        assertAccess(401);
        permit("false", "", "");
        assertAccess(401);
        permit("true", "", "");
        assertAccess(200);
        // A role the user lacks on DEMO gives no access; the next list grants it through the
        // DEMO-Developers entry even though the OPS entry comes first.
        permit("false", "DEMO-" + users.getId() + ";", "");
        assertAccess(401);
        permit("false", "OPS-" + developers.getId() + ";DEMO-" + developers.getId() + ";", "");
        assertAccess(200);
        // OPS-All alone is refused, while DEMO-All below is granted for this DEMO-only archive.
        permit("false", "OPS-All;", "");
        assertAccess(401);
        permit("false", "DEMO-All;", "");
        assertAccess(200);
        // An entry for a project that does not exist does not stop the DEMO-All entry after it.
        permit("false", "GONE-All;DEMO-All;", "");
        assertAccess(200);
        permit("false", "", "jira-administrators;support;");
        assertAccess(200);
        // Without the final ";" the "support" entry no longer matches, so access is refused.
        permit("false", "", "jira-administrators;support");
        assertAccess(401);
    }

    /**
     * All five read endpoints must give the same status, so one permission change is checked
     * across the tree, permission, issue, attachment and PDF calls.
     */
    private void assertAccess(int status) {
        ArchiverResource resource = resource();
        assertEquals(status, resource.getDirectories(1).getStatus());
        assertEquals(status, resource.getPermission(1).getStatus());
        assertEquals(status, resource.loadIssue("1/DEMO/DEMO-1.html").getStatus());
        assertEquals(status, resource.getAttachment("1/DEMO/DEMO-1/log.txt").getStatus());
        assertEquals(status, resource.getPdfData("1/DEMO/DEMO-2.pdf").getStatus());
    }

    private void permit(String everyone, String project, String group) {
        logIn(admin);
        // Permissions are written as the administrator; the switch back means the next
        // assertAccess runs as the support user.
        resource().setPermission(1, everyone, project, group);
        logIn(fred);
    }

    /** <archives>/<id>/DEMO/DEMO-1.html with its attachment folder, DEMO-2.pdf, and <id>.zip; returns the PDF. */
    private File archive(int id) throws IOException {
        File project = new File(archives, id + "/DEMO");
        new File(project, "DEMO-1").mkdirs();
        // The plain Attachments row listing log.txt is what loadIssue turns into download links.
        write(new File(project, "DEMO-1.html"), "<html><body><table><tr><td><b>Attachments:</b></td><td>log.txt</td></tr>"
                + "<tr><td><b>Status:</b></td><td>Done</td></tr></table></body></html>");
        write(new File(project, "DEMO-1/log.txt"), "boot failed");
        File pdf = new File(project, "DEMO-2.pdf");
        write(pdf, "%PDF-1.4 DEMO-2");
        // The zip holds only the text "PK"; tests check its existence and the File returned, not
        // its contents.
        write(new File(archives, id + ".zip"), "PK");
        return pdf;
    }

    private ArchiveRequest request() {
        // AO assigns the id on create; a10 reuses it as the archive number.
        ArchiveRequest request = ao.create(ArchiveRequest.class);
        request.setName("old issues");
        request.setStatus("Completed");
        request.save();
        return request;
    }

    private static void write(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static void assertBadRequest(String message, Response response) {
        assertEquals(400, response.getStatus());
        assertEquals(message, response.getEntity());
    }

    private static JSONObject json(Response response) {
        return new JSONObject((String) response.getEntity());
    }

    private static String fields(Response permission) {
        JSONObject json = json(permission);
        // Joins the three permission fields with "|" so one assertEquals compares them all.
        return json.getString("everyone") + "|" + json.getString("project") + "|" + json.getString("group");
    }

    private static String pairs(JSONArray array) {
        List<String> pairs = new ArrayList<>();
        for (Object item : array) {
            // Pairs are joined in response order, so the assertions check ordering too.
            pairs.add(((JSONObject) item).getString("id") + ":" + ((JSONObject) item).getString("text"));
        }
        return String.join(",", pairs);
    }

    private static ArchiverResource resource() {
        // Each call gives a new resource, so one made after logIn works as the newly logged-in
        // user.
        return Host.create(ArchiverResource.class);
    }

    private static void logIn(ApplicationUser user) {
        // Sets the user on the shared authentication context, which resources created afterwards
        // use for admin and permission checks.
        Host.component(JiraAuthenticationContext.class).setLoggedInUser(user);
    }
}
