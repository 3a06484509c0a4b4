/*
 * Serves the REST endpoints of an issue archiver inside Jira. Admins read request progress,
 * download, delete and re-message archives, manage who may view each archive, and set the archive
 * home directory. Permitted users browse and open archived issue files and attachments. Each
 * archive is reached on disk as the home directory string plus the numeric request id (a folder)
 * and that plus ".zip", and its ArchiveRequest, ArchiveInfo and ArchivePermission rows are looked
 * up by the same id. Apart from getProgress, every endpoint calls isAdminUser, and the viewing
 * endpoints fall back to hasArchivePermission; file endpoints then use isWithinFolder before
 * reading, and database writes run inside transactionTemplate.
 */
package com.cyririx.jira.plugins.ja;

import com.cyririx.jira.plugins.ja.ao.ArchiveInfo;
import com.cyririx.jira.plugins.ja.ao.ArchivePermission;
import com.cyririx.jira.plugins.ja.ao.ArchiveRequest;
import com.cyririx.jira.plugins.ja.utils.PermissionUtils;
import com.cyririx.jira.plugins.ja.utils.SettingsUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.java.ao.Query;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

@Path("/")
public class ArchiverResource {
    @ComponentImport private final ActiveObjects activeObjects;
    @ComponentImport ("salUserManager") private final UserManager userManager;
    @ComponentImport private final TransactionTemplate transactionTemplate;
    private final ProjectRoleManager projectRoleManager;
    private final ProjectManager projectManager;
    /**
     * Canonical Jira base URL, read once at construction and put in front of the attachment
     * download links and tree icon URLs this resource emits.
     */
    private final String baseUrl;
    private final SettingsUtils settingsUtils;

    /**
     * The only value isAdminUser accepts as its permission argument; every caller here passes it.
     */
    private static final String ADMIN_PERMISSION = "admin";
    /**
     * Marker that insertAttachments looks for in archived HTML; its first occurrence decides where
     * the downloadable attachment row is spliced in.
     */
    private static final String ATTACHMENTS_LABEL = "<b>Attachments:</b>";
    private static final String CELL_END_TAG = "</td>";

    private static final Logger LOG = Logger.getLogger("com.akeles.plugins.archive.ArchiverResource");

    /**
     * The project and role managers come from ComponentAccessor rather than injection, and baseUrl
     * is resolved once here.
     */
    @Inject
    public ArchiverResource(ActiveObjects activeObjects,
                            UserManager userManager,
                            TransactionTemplate transactionTemplate,
                            @ComponentImport final ApplicationProperties applicationProperties,
                            SettingsUtils settingsUtils) {
        this.activeObjects = activeObjects;
        this.userManager = userManager;
        this.baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        this.transactionTemplate = transactionTemplate;
        this.projectManager = ComponentAccessor.getProjectManager();
        this.projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
        this.settingsUtils = settingsUtils;
    }

    /**
     * Reports the stored progress and status of one archive request as JSON, or 404 if no
     * ArchiveRequest has that id; no user check is made. If a JSON put fails, the error is logged
     * and whatever was already put is still returned with 200.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getProgress/{id}")
    public Response getProgress(@PathParam("id") int id) {
        JSONObject resultJSON = new JSONObject();
        try {
            final ArchiveRequest ar = activeObjects.get(ArchiveRequest.class, id);
            if (ar == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            resultJSON.put("progress", ar.getProgress());
            resultJSON.put("status", ar.getStatus());
        } catch (JSONException ex) {
            LOG.error("ERROR: JSONException", ex);
        }
        return Response.ok(resultJSON.toString(), MediaType.APPLICATION_JSON).build();
    }

    /**
     * Tells the client whether the current user is a Jira admin, as a JSON boolean under "admin";
     * anonymous callers get false.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/checkAdmin")
    public Response checkAdmin(){
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("admin", isAdminUser(ADMIN_PERMISSION));
        } catch (JSONException ex) {
            LOG.error("JSONException", ex);
        }
        return Response.ok(resultJSON.toString(), MediaType.APPLICATION_JSON).build();
    }


    /**
     * Streams the request's zip as an attachment to admins who have passed WebSudo. The path is
     * plain concatenation of home directory and id, so it relies on the home string ending with a
     * separator.
     */
    @GET
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    @Path("/getArchive/{id}")
    @WebSudoRequired
    public Response downloadArchive(@PathParam("id") int id){
        LOG.info("Downloading Archive: " + id);
        if (!isAdminUser(ADMIN_PERMISSION)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        String archiveHomeDir = settingsUtils.getArchiveHomeDirFromSettings();
        File file = new File(archiveHomeDir + id + ".zip");
        Response.ResponseBuilder response = Response.ok(file);
        response.header("Content-Disposition", "attachment; filename=" + id + ".zip");
        return response.build();
    }

    /**
     * Although it shares the deleteArchive path, this POST only records a message on the
     * ArchiveRequest and touches no files. A blank message becomes the default not-found/deleted
     * text; any other is HTML-escaped before storage, so markup in it is stored as entities.
     */
    @POST
    @Path("/deleteArchive/{id}")
    public Response updateArchiveMessage(@PathParam("id") int id, @FormParam("message") String failureMessage) {
        if (!isAdminUser(ADMIN_PERMISSION)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        LOG.info("Adding Archive Message to archive: " + id);
        LOG.info("Received Form Message: " + failureMessage);
        if (StringUtils.isBlank(failureMessage)) {
            failureMessage = "Archive not found / has been deleted";
        } else {
            failureMessage = HtmlUtils.htmlEscape(failureMessage);
        }

        // Existence is checked outside the transaction so a 404 can be answered; the transaction
        // then re-fetches the row by id before changing it.
        if (activeObjects.get(ArchiveRequest.class, id) == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String finalFailureMessage = failureMessage;
        transactionTemplate.execute(() -> {
            final ArchiveRequest ar = activeObjects.get(ArchiveRequest.class, id);
            ar.setMessage(finalFailureMessage);
            ar.save();
            return null;
        });
        LOG.info("Updated archive message: " + failureMessage + " for request: " + id);

        return Response.ok(id).build();
    }

    /**
     * Removes the zip first, then the extracted folder. A missing zip is not an error because
     * deleteIfExists returns quietly. If the folder is absent the call ends with 204 even when the
     * zip was just deleted, and an IOException at either step stops the sequence with 500.
     */
    @DELETE
    @Path("/deleteArchive/{id}")
    public Response deleteArchive(@PathParam("id") int id) {
        if (!isAdminUser(ADMIN_PERMISSION)) {
            LOG.debug("Unauthorized attempt to delete archive: " + id);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        String archiveHomeDir = settingsUtils.getArchiveHomeDirFromSettings();
        String archiveDest = archiveHomeDir + id;
        LOG.debug("Deleting Archive at: " + archiveDest);
        String archiveDestZip = archiveDest + ".zip";
        LOG.debug("Zip file path: " + archiveDestZip);
        try {
            Files.deleteIfExists(Paths.get(archiveDestZip));
            LOG.info("Deleted zip file: " + archiveDestZip);
        } catch (IOException ex) {
            LOG.info("Failed to delete zip file: " + archiveDestZip);
            LOG.error(ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        File archiveFolder = new File(archiveDest);
        if (!archiveFolder.exists()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }

        try {
            LOG.info("Deleting folder " + archiveFolder.getAbsolutePath());
            FileUtils.deleteDirectory(archiveFolder);
        } catch (IOException ex) {
            LOG.error("IOException while deleting folder:", ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        return Response.ok().build();
    }

    /**
     * Removes the database records for an archive, but only once both its zip and its folder are
     * gone; otherwise it answers 403, so deleteArchive has to run first.
     */
    @DELETE
    @Path("/deleteRequest/{id}")
    public Response deleteRequest(@PathParam("id") int id) {
        if (!isAdminUser(ADMIN_PERMISSION)) {
            LOG.debug("Unauthorized attempt to delete archive request: " + id);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        LOG.info("Deleting Archive Request: " + id);
        final ArchiveRequest ar = activeObjects.get(ArchiveRequest.class, id);
        if (ar == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        String archiveHomeDir = settingsUtils.getArchiveHomeDirFromSettings();
        String archiveDest = archiveHomeDir + id;
        String archiveDestZip = archiveDest + ".zip";
        LOG.debug("Zip file path: " + archiveDestZip);
        if (Files.exists(Paths.get(archiveDestZip))) {
            LOG.debug("Corresponding zip file still exists: " + archiveDestZip);
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (Files.exists(Paths.get(archiveDest))) {
            LOG.debug("Corresponding archive folder still exists: " + archiveDest);
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The first ArchiveInfo matching REQUEST_ID, if any, and the ArchiveRequest itself are
        // deleted inside one transaction.
        transactionTemplate.execute(() -> {
            final ArchiveInfo[] ai = activeObjects.find(ArchiveInfo.class, Query.select().where("REQUEST_ID = ?", id));
            if (ai.length > 0) {
                activeObjects.delete(ai[0]);
                LOG.debug("Deleted archive info object: " + id);
            }

            activeObjects.delete(ar);
            LOG.debug("Deleted archive request object: " + id);
            return null;
        });
        return Response.ok().build();
    }

    /**
     * Returns viewable HTML for one archived file whose path is relative to the home directory and
     * starts with the request id, for example 7/PROJ/PROJ-1.html. The id segment drives both the
     * permission check and the containment check. A .pdf gets a viewer page with an attachment
     * list, a .html file is read with attachment links spliced in, and any other extension gets a
     * short notice.
     */
    @POST
    @Produces({MediaType.TEXT_HTML})
    @Path("/loadIssue")
    public Response loadIssue(@FormParam("filePath") String filePathForm){

        LOG.info("Loading issue from: " + filePathForm);
        String[] filePathSplit = filePathForm.split("/");
        // The extension keeps its leading dot, for example ".pdf", to match the comparisons below.
        String extension = filePathForm.substring(filePathForm.lastIndexOf('.'));
        LOG.debug("Given extension: " + extension);
        if(!isAdminUser(ADMIN_PERMISSION) && !hasArchivePermission(Integer.parseInt(filePathSplit[0]))) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            String archiveHomeDir= settingsUtils.getArchiveHomeDirFromSettings();
            String filenameWithPath = archiveHomeDir + filePathForm;
            File file = new File(filenameWithPath);
            // Canonical containment in the home plus id folder rejects paths that climb out with
            // .. or reach into another archive's folder.
            if (!isWithinFolder(archiveHomeDir + filePathSplit[0], file)) {
                LOG.error("Requested file is outside of its archive folder: " + filePathForm);
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            String filename = file.getName();
            //for attachments folder
            File filenameFolder = new File(file.getParentFile().getPath() + File.separator + filename.substring(0,filename.lastIndexOf('.')));
            String outputString;
            if (extension.equals(".pdf")) {
                outputString = buildPdfViewerHtml(filenameFolder);

            } else if (extension.equals(".html")) {
                outputString = renderHtml(filenameWithPath, filenameFolder);
            } else {
                LOG.error("Unknown / unsupported file type for viewing.");
                outputString = "<p>Unknown / unsupported file type for viewing.</p>";
            }
            return Response.ok(outputString).build();
        } catch (Exception ex) {
            LOG.error("Exception occurred while loading issue: ", ex);
            return Response.ok("<p>Unable to render file</p>").build();
        }
    }

    /**
     * Splices a Downloadable Attachments row into archived HTML after the row holding the first
     * attachments label. It copies the text up to the second cell end after the label, appends a
     * cell end and a new row with a label cell, adds a link for every entry in the attachment
     * folder, then appends the remainder. That remainder starts at the second cell end, so it
     * closes the new links cell and then the original row end follows. For a label cell followed
     * by an a.png cell, the output keeps both cells, closes the row, and adds the new two-cell
     * row. If the label is absent, indexOf gives -1 and substring throws; loadIssue catches this.
     */
    private String insertAttachments(String renderedHtml, File filenameFolder) {
        StringBuilder html = new StringBuilder();
        LOG.info("Attachment index: " + renderedHtml.indexOf(ATTACHMENTS_LABEL));
        String attachmentMainTag = renderedHtml.substring(renderedHtml.indexOf(ATTACHMENTS_LABEL));
        html.append(renderedHtml.substring(0, renderedHtml.indexOf(ATTACHMENTS_LABEL)));
        String archiveHomeDir = settingsUtils.getArchiveHomeDirFromSettings();

        // copy everything up to the second cell end after the attachments label
        html.append(attachmentMainTag.substring(0, attachmentMainTag.indexOf(CELL_END_TAG, attachmentMainTag.indexOf(CELL_END_TAG) + 1)));

        html.append(CELL_END_TAG + "</tr> <tr><td bgcolor=\"#f0f0f0\" width=\"20%\" valign=\"top\">" +
                "<b>Downloadable Attachments:</b>" +
                "            </td>" +
                "            <td bgcolor=\"#ffffff\" valign=\"top\">");

        for(File file : filenameFolder.listFiles()) {
            // Link targets are paths relative to the home directory with '/' written as %2F, the
            // form getAttachment accepts. For example, home plus 7/PROJ/PROJ-1/a.png becomes
            // 7%2FPROJ%2FPROJ-1%2Fa.png.
            String filePath = file.getPath().substring(archiveHomeDir.length()).replace("/", "%2F");
            html.append("<a href=\""+baseUrl+"/rest/archiver/1.0/getAttachment?file="+HtmlUtils.htmlEscape(filePath)+"\" download>" + HtmlUtils.htmlEscape(file.getName()) + "</a>&nbsp;&nbsp;&nbsp;");
        }

        html.append(attachmentMainTag.substring(attachmentMainTag.indexOf(CELL_END_TAG, attachmentMainTag.indexOf(CELL_END_TAG) + 1)));
        return html.toString();
    }

    /**
     * Reads the archived HTML as UTF-8 and adds attachment links only when the sibling attachment
     * folder exists; otherwise the page comes back unchanged.
     */
    private String renderHtml(String filenameWithPath, File filenameFolder) throws IOException {
        String renderedHtml = readFile(filenameWithPath, StandardCharsets.UTF_8);
        if(filenameFolder.exists()) {
            LOG.info("Found attachment folders");
            renderedHtml = insertAttachments(renderedHtml, filenameFolder);
        }
        return renderedHtml;
    }

    /**
     * Builds the PDF viewer page from inline styles and an iframe with an empty src. When the
     * attachment folder exists, it adds a one-row table listing each entry as a download link,
     * built the same way as in insertAttachments.
     */
    private String buildPdfViewerHtml(File filenameFolder) {
        StringBuilder html = new StringBuilder();
        html.append("<style type=\"text/css\">\n" +
                ".tableBorder, .grid\n" +
                "{\n" +
                "    background-color: #fff;\n" +
                "    width: 100%;\n" +
                "    border-collapse: collapse;\n" +
                "}\n" +
                ".tableBorder td, .grid td\n" +
                "{\n" +
                "    vertical-align: top;\n" +
                "    padding: 2px;\n" +
                "    border: 1px solid #ccc;\n" +
                "}\n" +
                "h3 .subText\n" +
                "{\n" +
                "    font-size: 60%;\n" +
                "    font-weight: normal;\n" +
                "}\n" +
                ".tabLabel\n" +
                "{\n" +
                "    font-weight: bold;\n" +
                "    border: 1px solid #ccc;\n" +
                "    border-bottom:none;\n" +
                "    padding: 2px;\n" +
                "    display: inline;\n" +
                "}\n" +
                "td.blank\n" +
                "{\n" +
                "    padding: 0;\n" +
                "    margin: 0;\n" +
                "}\n" +
                ".blank td\n" +
                "{\n" +
                "    border: none;\n" +
                "}\n" +
                "td b\n" +
                "{\n" +
                "    padding: 5px;\n" +
                "}\n" +
                "td ul\n" +
                "{\n" +
                "    padding: 5px;\n" +
                "}\n" +
                "</style>");
        html.append("<iframe id=\"pdf-viewer\" src=\"\"\n" +
                "width=\"100%\" height=\"100%\" type=\"application/pdf\">View PDF</iframe>");
        String archiveHomeDir = settingsUtils.getArchiveHomeDirFromSettings();

        if(filenameFolder.exists()) {
            LOG.info("Found attachment folders");
            html.append("<table class=\"grid\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">\n" +
                    "    <tr>\n" +
                    "        <td bgcolor=\"#f0f0f0\" width=20% valign=top>\n" +
                    "            <b>Attachments:</b>\n" +
                    "        </td>\n");
            html.append("<td bgcolor=\"#ffffff\" valign=\"top\">\n");
            html.append("<ul>");


            for(File file : filenameFolder.listFiles()) {
                String filePath = file.getPath().substring(archiveHomeDir.length()).replace("/", "%2F");
                html.append("<li>");
                html.append("<a href=\""+baseUrl+"/rest/archiver/1.0/getAttachment?file="+HtmlUtils.htmlEscape(filePath)+"\" download>" + HtmlUtils.htmlEscape(file.getName()) + "</a>&nbsp;&nbsp;&nbsp;");

                html.append("</li>\n");
            }
            html.append("</ul>\n");
            html.append("</td>\n");
            html.append("</tr>\n");
            html.append("</table>");
        }

        return html.toString();
    }

    /**
     * Returns the bytes of an archived PDF, Base64-encoded. The extension is checked before any
     * permission check. The resolved file must then sit both under the home directory and under
     * its own home plus id folder. Any read failure gives 500.
     */
    @POST
    @Path("/getPdfData")
    public Response getPdfData(@FormParam("filePath") String filePathForm){
        LOG.debug("Calling getPdfData");
        String extension = filePathForm.substring(filePathForm.lastIndexOf('.'));
        if (!extension.equals(".pdf")) {
            LOG.error("Attempted to get PDF data for file [" + filePathForm + "]. Invalid file.");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        String[] filePathSplit = filePathForm.split("/");
        if(!isAdminUser(ADMIN_PERMISSION) && !hasArchivePermission(Integer.parseInt(filePathSplit[0]))) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        String archiveHomeDir = settingsUtils.getArchiveHomeDirFromSettings();
        String filePath = archiveHomeDir + filePathForm;
        if (!isWithinFolder(archiveHomeDir, new File(filePath)) || !isWithinFolder(archiveHomeDir + filePathSplit[0], new File(filePath))) {
            LOG.error("Attempted to get PDF data for file [" + filePathForm + "]. Invalid file.");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        LOG.debug("Getting pdf file: " + filePath);
        try {
            byte[] data = Files.readAllBytes(Paths.get(filePath));
            byte[] encoded = Base64.getEncoder().encode(data);
            return Response.ok().entity(encoded).build();
        } catch (Exception ex) {
            LOG.error("Exception occurred while attempting to get PDF at " + filePathForm);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Sends one attachment file for download. The first '/'-separated segment of the path is the
     * request id used for the permission check. Any %2F left in the path is turned back into the
     * platform separator, the canonical file must stay inside the home plus id folder, and the
     * file name is quoted in Content-Disposition.
     */
    @GET
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    @Path("/getAttachment")
    public Response getAttachment(@QueryParam("file") String userFilePath){
        LOG.info("Downloading attachment from: " + userFilePath);
        String[] filePathSplit = userFilePath.split("/");
        if(!isAdminUser(ADMIN_PERMISSION) && !hasArchivePermission(Integer.parseInt(filePathSplit[0]))) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        String archiveHomeDir = settingsUtils.getArchiveHomeDirFromSettings();
        File file = new File(archiveHomeDir + userFilePath.replace("%2F", File.separator));
        if (!isWithinFolder(archiveHomeDir + filePathSplit[0], file)) {
            LOG.error("Requested attachment is outside of its archive folder: " + userFilePath);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        Response.ResponseBuilder response = Response.ok(file);
        response.header("Content-Disposition", "attachment; filename=\"" + file.getName() +"\"");
        return response.build();
    }

    /**
     * Returns the folder of one archive request as a JSON tree whose nodes carry text, children,
     * id and icon values.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getDirectories/{id}")
    public Response getDirectories(@PathParam("id") int id) {
        if(!isAdminUser(ADMIN_PERMISSION) && !hasArchivePermission(id)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        String archiveHomeDir = settingsUtils.getArchiveHomeDirFromSettings();
        JSONArray allArchiveDir = buildDirectoryTree(new JSONArray(), archiveHomeDir + id, 1,
                archiveHomeDir);
        return Response.ok(allArchiveDir.toString(), MediaType.APPLICATION_JSON).build();
    }

    /**
     * Canonicalises both paths, which resolves .. and symbolic links, then compares whole name
     * elements: /a/7 contains /a/7/x.html but not /a/70/x.html. An IOException while resolving
     * counts as outside, so callers reject the request.
     */
    private static boolean isWithinFolder(String folder, File file) {
        try {
            java.nio.file.Path base = new File(folder).getCanonicalFile().toPath();
            return file.getCanonicalFile().toPath().startsWith(base);
        } catch (IOException ex) {
            LOG.error("Unable to resolve file path", ex);
            return false;
        }
    }

    /**
     * Reads the whole file into memory and decodes it with the given charset.
     */
    public String readFile(String path, Charset encoding)
            throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    /**
     * Lists the directory at path into rootNode. At depth 1, the request folder, each subdirectory
     * becomes a node whose children are its own listing. At depth 2, subdirectories such as
     * attachment folders are skipped, so recursion never goes deeper. Plain files get an id
     * relative to the home directory, for example 7/PROJ/PROJ-1.html, which is the filePath
     * loadIssue takes. When listFiles returns null the array comes back unchanged, and an entry
     * that fails is logged and skipped.
     */
    private JSONArray buildDirectoryTree(JSONArray rootNode, String path, int depth, String archiveHomeDir) {
        File dir = new File(path);
        File[] fileList = dir.listFiles();

        if (fileList != null) {
            for (File file : fileList) {
                try {
                    JSONObject fileJson = new JSONObject();
                    fileJson.put("text", file.getName());
                    if (file.isDirectory() && depth == 1) {
                        fileJson.put("children", buildDirectoryTree(new JSONArray(), file.getPath(),
                                depth + 1, archiveHomeDir));
                        fileJson.put("icon", baseUrl+"/download/resources/com.akeles.jira.plugins.issue-archiver:issue-archiver-resources/images/folder.png");
                    } else if(file.isDirectory() && depth == 2) {
                        continue;
                    } else {
                        fileJson.put("id", file.getPath().substring(archiveHomeDir.length()));
                        fileJson.put("icon", baseUrl+"/download/resources/com.akeles.jira.plugins.issue-archiver:issue-archiver-resources/images/html.png");
                    }
                    rootNode.put(fileJson);
                } catch (Exception e) {
                    LOG.error("Exception", e);
                }
            }
        }
        return rootNode;
    }

    /**
     * True only for a signed-in user whom SAL reports as admin, and only when the argument matches
     * ADMIN_PERMISSION ignoring case. A warning is logged on every false result, including calls
     * that then fall back to hasArchivePermission.
     */
    private boolean isAdminUser(String permission){
        boolean adminUser = false;
        UserProfile userProfile = userManager.getRemoteUser();
        if ((userProfile != null) && permission.equalsIgnoreCase(ADMIN_PERMISSION) && userManager.isAdmin(userProfile.getUserKey()))
            adminUser = true;
        if (!adminUser)
            LOG.warn("Unauthorised user trying to access Jira Archiver REST services.");
        return adminUser;
    }

    /**
     * Decides view access from the first ArchivePermission row for the request; with no row there
     * is no access. A public flag that parses as true grants access at once. Otherwise access
     * needs PermissionUtils.hasProjectRole to pass for the stored project value, or membership of
     * one listed group.
     */
    private boolean hasArchivePermission(int requestId) {
        boolean result = false;
        UserProfile userProfile = userManager.getRemoteUser();
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userProfile.getUserKey().getStringValue());
        ArchivePermission[] ap = findPermissions(requestId);
        if(ap == null || ap.length < 1) {
            LOG.info("User: " + userProfile.getUsername() + " have no permission to access.");
            return result;
        }
        result = Boolean.parseBoolean(ap[0].getPublicPermission());
        if (result) return result;
        //check the project level permission
        result = PermissionUtils.hasProjectRole(projectManager, projectRoleManager, ap[0].getProjectPermission(), user);
        //check the group of user belongs to
        String groups = ap[0].getGroupPermission();
        if(!StringUtils.isBlank(groups)) {
            // Drops the last character before splitting on ';', so "dev;qa;" is checked as dev and
            // then qa. The loop stops at the first group the user belongs to, and is skipped
            // entirely when the project role check already passed.
            StringTokenizer st = new StringTokenizer(groups.substring(0, groups.length() - 1), ";");
            GroupManager groupManager = ComponentAccessor.getGroupManager();
            while (st.hasMoreElements() && !result) {
                result = groupManager.isUserInGroup(user, st.nextToken());
            }
        }

        return result;
    }

    /**
     * Rows are matched on ARCHIVE_REQUEST_ID; callers use only the first element, so any further
     * row for the same request has no effect.
     */
    private ArchivePermission[] findPermissions(int requestId) {
        return activeObjects.find(ArchivePermission.class, Query.select().where("ARCHIVE_REQUEST_ID = ?", requestId));
    }

    /**
     * Returns the stored access settings for a request as everyone, project and group strings, or
     * "false" and two empty strings when no row exists.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getPermission/{id}")
    public Response getPermission(@PathParam("id") int id) {
        if(!isAdminUser(ADMIN_PERMISSION) && !hasArchivePermission(id)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        JSONObject resultJSON = new JSONObject();
        try {
            ArchivePermission[] ap = findPermissions(id);
            if(ap == null || ap.length == 0) {
                resultJSON.put("everyone", "false");
                resultJSON.put("project", "");
                resultJSON.put("group", "");
            } else {
                resultJSON.put("everyone", ap[0].getPublicPermission());
                resultJSON.put("project", ap[0].getProjectPermission());
                resultJSON.put("group", ap[0].getGroupPermission());
            }

        } catch (JSONException ex) {
            LOG.error("JSONException", ex);
        }
        return Response.ok(resultJSON.toString(), MediaType.APPLICATION_JSON).build();
    }
    /**
     * Creates the request's ArchivePermission row on the first save and overwrites its three
     * values on later saves. Users who pass hasArchivePermission may change it, as well as admins.
     */
    @POST
    @Produces({MediaType.TEXT_HTML})
    @Path("/setPermission")
    @WebSudoRequired
    public Response setPermission(@FormParam("requestId") int requestId, @FormParam("everyone") String everyone, @FormParam("project") String project
            , @FormParam("group") String group) {
        if(!isAdminUser(ADMIN_PERMISSION) && !hasArchivePermission(requestId)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        ArchivePermission[] ap = findPermissions(requestId);
        if(ap == null || ap.length < 1) {
            transactionTemplate.execute(() -> {
                final ArchivePermission permission = activeObjects.create(ArchivePermission.class);
                permission.setArchiveRequestID(requestId);
                permission.setPublicPermission(everyone);
                permission.setProjectPermission(project);
                permission.setGroupPermission(group);
                permission.save();
                return null;
            });
        } else {
            transactionTemplate.execute(() -> {
                // Re-fetches the row by its ID inside the transaction instead of reusing the
                // entity found outside it.
                final ArchivePermission permission = activeObjects.get(ArchivePermission.class, ap[0].getID());
                permission.setPublicPermission(everyone);
                permission.setProjectPermission(project);
                permission.setGroupPermission(group);
                permission.save();
                return null;
            });
        }
        return Response.ok().build();
    }

    /**
     * Lists every Jira project as a JSON object with the name as text and the key as id; admins
     * only.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getProjectList")
    public Response getProject(){
        LOG.info("Getting project list...");
        if (!isAdminUser(ADMIN_PERMISSION)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        JSONArray ja = new JSONArray();
        try {
            List projects = projectManager.getProjectObjects();
            Iterator iterator = projects.iterator();
            while(iterator.hasNext()){
                Project project = (Project)iterator.next();
                JSONObject s = new JSONObject();
                s.put("text", project.getName());
                s.put("id", project.getKey());
                ja.put(s);
            }
        } catch (JSONException ex) {
            LOG.error("JSON Exception", ex);
        }
        return Response.ok(ja.toString()).build();
    }

    /**
     * Lists the groups that the group picker search finds for an empty query, each with text and
     * id both set to the group name; admins only.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getGroupList")
    public Response getGroup(){
        LOG.info("Getting group list...");
        if (!isAdminUser(ADMIN_PERMISSION)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        JSONArray ja = new JSONArray();

        final GroupPickerSearchService groupPickerSearchService = ComponentAccessor.getComponent(GroupPickerSearchService.class);
        final Iterator<Group> groups = groupPickerSearchService.findGroups("").iterator();
        try {
            while (groups.hasNext()) {
                final Group group = groups.next();
                JSONObject s = new JSONObject();
                s.put("text", group.getName());
                s.put("id", group.getName());
                ja.put(s);
            }
        } catch (JSONException ex) {
            LOG.error("JSON Exception", ex);
        }
        return Response.ok(ja.toString()).build();
    }

    /**
     * Stores a new archive home directory through SettingsUtils. Its returned string is either
     * SUCCESS_MESSAGE, sent with 200, or an error text sent back with 400.
     */
    @POST
    @Path("/updateArchiveHome")
    public Response updateArchiveHome(@FormParam("path") String archiveHomeDir) {
        if (!isAdminUser(ADMIN_PERMISSION)) {
            LOG.debug("Unauthorized change to archive home directory");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        LOG.debug(archiveHomeDir + " is the new archive home directory");
        String error = settingsUtils.setArchiveHomeDir(archiveHomeDir);
        if (error.equals(SettingsUtils.SUCCESS_MESSAGE)) {
            return Response.ok().entity(error).build();
        }
        LOG.debug("Invalid path given to REST API");
        return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
    }
}
