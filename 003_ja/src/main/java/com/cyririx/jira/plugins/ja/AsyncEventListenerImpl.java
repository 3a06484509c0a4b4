/*
 * Runs an archive job for each AsyncArchiveEvent. It loads the ArchiveRequest row the event names,
 * exports each found issue through IssueGrabber into a per-project folder under the request's
 * archive path, and copies each issue's attachment files beside it. It then optionally deletes the
 * fully exported issues and zips the request folder. After each step, progress and status are
 * written back to that same row in a transaction of their own, so the row can be polled while the
 * job runs. The job ends by marking the request completed or in error and storing a new
 * ArchiveInfo row with per-issue attachment counts and the collected errors.
 */
package com.cyririx.jira.plugins.ja;

import com.cyririx.jira.plugins.ja.ao.ArchiveInfo;
import com.cyririx.jira.plugins.ja.ao.ArchiveRequest;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentDirectoryAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Named("asyncEventListener")
public class AsyncEventListenerImpl implements AsyncEventListener, DisposableBean, InitializingBean {

    @ComponentImport
    private final EventPublisher eventPublisher;

    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    /**
     * Stays null when the lookup in the constructor fails; processAttachments then catches the
     * resulting exception and reports zero files copied for every issue that has attachments.
     */
    private AttachmentDirectoryAccessor attachmentDirectoryAccessor;
    /**
     * Holds the export target directory as state; handleEvent resets it whenever the project
     * changes, so each export depends on that earlier setter call.
     */
    private final IssueGrabber issueGrabber;
    private static final String FORMAT_HTML ="HTML";
    private static final String ACTION_DELETE = "DELETE";
    private static final String FORMAT_ZIP = "ZIP";
    private static final Logger log = Logger.getLogger("com.akeles.plugins.archive.AsyncEventListenerImpl");
    /**
     * Used only to add the attachment creation time to a copied file's name when the plain name is
     * already taken in the archive folder.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMdd_hhmmss");
    /**
     * Set at the start of each handleEvent run and read later by deleteIssues, so deletion is
     * validated and performed as the user who made the request.
     */
    private ApplicationUser archiveUser;

    @Inject
    public AsyncEventListenerImpl(final EventPublisher eventPublisher,
                                  final ActiveObjects activeObjects,
                                  final TransactionTemplate transactionTemplate,
                                  final IssueGrabber issueGrabber) {
        this.eventPublisher = eventPublisher;
        this.activeObjects = activeObjects;
        this.transactionTemplate = transactionTemplate;
        this.issueGrabber = issueGrabber;

        // A NoClassDefFoundError here is logged rather than thrown, so the bean still starts and
        // only attachment copying is affected.
        try{
            attachmentDirectoryAccessor = ComponentAccessor.getComponent(AttachmentDirectoryAccessor.class);
            log.debug("AttachmentDirectoryAccessor available? " + (attachmentDirectoryAccessor != null));
        } catch (NoClassDefFoundError ncdfe) {
            log.error("NoClassDefFoundError when calling ComponentAccessor.getComponent(AttachmentDirectoryAccessor.class)");
        }
    }

    /**
     * Called by Spring after construction; from then on handleEvent receives each published
     * AsyncArchiveEvent.
     */
    public void afterPropertiesSet() throws Exception
    {
        eventPublisher.register(this);
        log.info("ArchiveEventListener is registered with Event Publisher");
    }

    /**
     * Called by Spring when the bean is disposed, so the listener does not outlive the bean.
     */
    public void destroy() throws Exception
    {
        eventPublisher.unregister(this);
        log.info("ArchiveEventListener is unregistered with Event Publisher");
    }

    /**
     * Every database write made during the job goes through transactionTemplate in a short
     * transaction of its own, so progress becomes visible while the loop is still running.
     */
    @Override
    @EventListener
    public void handleEvent(@NotNull final AsyncArchiveEvent aae)
    {
        log.info("The following asynchronous issue event was published : " + aae.toString()
                                                    + " on Thread " + Thread.currentThread().getName());
        Calendar c = new GregorianCalendar();
        c.setTime(new Date());
        int requestId = aae.getArchiveId();
        // The request row holds every job setting read below: the delete flag, the user, the
        // archive path and the output choices.
        ArchiveRequest aRequest = activeObjects.get(ArchiveRequest.class, requestId);
        boolean deleteIssue = false;
        // Only the text YES, in any letter case, turns deletion on; any other value leaves the
        // issues in place.
        if (aRequest.getRbDeleteIssue().equalsIgnoreCase("YES")) {deleteIssue = true;}
        ArrayList<String> errorList = new ArrayList<>();
        JSONArray archivedIssueInfo = new JSONArray();
        // The same user is later passed to the delete validation, so deletion succeeds only where
        // that user may delete the issue.
        archiveUser = ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(aRequest.getUserName());
        // createTimestamp and finalTimestamp both use this format and are stored on the request by
        // completeRequest.
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String createTimestamp = df.format(c.getTime());
        log.info("======================= Archival Info =======================");
        log.info(archiveUser.getUsername() + " has started archiving service");
        log.info("Starting Archival on " + createTimestamp);

        List<Issue> searchResult = aae.getSearchResults().getResults();
        // Empty so that the first issue always sets the export directory; after that the setter
        // runs only when consecutive issues belong to different projects, so unsorted results
        // still land in the right folder.
        String currentProjectKey = "";
        // Paths below are built by plain concatenation, so baseDir is expected to end with a
        // slash; createZipArchive also relies on it ending with the request id plus one separator.
        String baseDir = aRequest.getArchivePath();
        log.info("Archive directory: " + baseDir);
        // IssueGrabber reads both keys and unboxes them, so both must be put even when false.
        HashMap<String,Boolean> outputOptions = new HashMap<>();
        outputOptions.put("outputHtml",aRequest.getOutputHtml());
        outputOptions.put("outputPdf",aRequest.getOutputPdf());
        log.info("Output options: " +  outputOptions);

        // The denominator for export progress; when it is zero the loop body never runs, so
        // updateProgress is not called with it.
        int numberOfIssues = searchResult.size();
        int progressHtml = 0;
        // Only the issues exported with all their attachments may be deleted below.
        List<Issue> archivedIssues = new ArrayList<>();
        for (Issue issue : searchResult) {
            try {
                String issueKey = issue.getKey();
                // Switch the export directory to the project's folder whenever the project changes
                if (!currentProjectKey.equalsIgnoreCase(issue.getProjectObject().getKey())) {
                    issueGrabber.setArchiveDirectory(baseDir + issue.getProjectObject().getKey() + "/");
                    currentProjectKey = issue.getProjectObject().getKey();
                }
                log.info("Creating human-readable issue for: " + issueKey);
                // Writes HTML and/or PDF into the project folder set above; false means the issue
                // key was not found or the folder could not be made.
                boolean htmlResult = issueGrabber.exportIssue(issueKey,outputOptions);
                if (htmlResult)
                {
                    log.debug("Successfully created human-readable issue for: " + issueKey);
                } else {
                    log.debug("Failed to create human-readable issue for: " + issueKey);
                    errorList.add("Failed to create human-readable issue for: " + issueKey);
                }

                // Attachments go into a subfolder named after the issue inside the project folder.
                int numAttachment = processAttachments(issue, baseDir + issue.getProjectObject().getKey() + "/" + issueKey + "/");
                // Fewer copies than attachments marks a partial copy: for example, 2 of 3 copied
                // records an error and keeps the issue out of archivedIssues, so it is never
                // deleted.
                if (numAttachment < issue.getAttachments().size()) {
                    errorList.add("Failed to copy the attachments of: " + issueKey);
                } else if (htmlResult) {
                    archivedIssues.add(issue);
                }

                // One entry per processed issue, such as {"key":"ABC-1","file":2}; the array
                // becomes the ArchiveInfo message.
                JSONObject jObj = new JSONObject();
                jObj.put("key",issue.getKey());
                jObj.put("file", numAttachment);
                archivedIssueInfo.put(jObj);

                progressHtml++;
                updateProgress(FORMAT_HTML,progressHtml,numberOfIssues,deleteIssue,requestId);
                // end of creating HTML
            } catch (NullPointerException npe) {
                // Each of these three catches stops the loop. The remaining issues are neither
                // exported nor deleted, but the steps after the loop still run, so the partial
                // folder is zipped and the request ends in Error.
                errorList.add(npe.getMessage());
                log.error("Exception", npe);
                break;
            } catch (JSONException e) {
                errorList.add(e.getMessage());
                log.error("Exception",e);
                break;
            } catch (IOException e) {
                errorList.add(e.getMessage());
                log.error("Exception", e);
                break;
            }
        }
        // if selected, delete the issue from Jira
        // progress bar will assume 45% as complete when deleting Jira items (eventhough the data has been exported to a directory)
        deleteIssues(deleteIssue,archivedIssues,requestId);

        try {
            // Runs even if nothing was exported; a failure here is recorded as an error but does
            // not stop completion below.
            createZipArchive(requestId,baseDir);

        } catch (Exception ioe) {
            errorList.add("Write permission issue - Unable to create zip : " + ioe.getMessage());
            log.error("Exception ", ioe);

            //TODO: report error/incompleteness?
        }

        String finalTimestamp = df.format(new Date());
        // Logs the number of issues found, not the number archived; the same total is stored as
        // the request size.
        log.info("Finish Archiving " + searchResult.size() + " issue(s) on " + finalTimestamp);

        // final progress update
        completeRequest(createTimestamp,finalTimestamp,numberOfIssues,errorList,requestId);
        // create new archive info
        saveArchiveInfo(archivedIssueInfo, errorList,requestId);
    }

    /**
     * Deletes the given issues one by one after a permission check for archiveUser. An issue that
     * fails validation is only logged, yet it still advances the counter, so the delete phase
     * always ends at 90%.
     */
    private void deleteIssues(boolean deleteIssue, List<Issue> searchResult, int id)
    {
        if (deleteIssue) {
            int jiraCounter = 0;
            int totalSizeOfJira = searchResult.size();
            IssueService issueService = ComponentAccessor.getIssueService();
            for (Issue issueToBeDeleted : searchResult) {
                log.info("Deleting Issue: " + issueToBeDeleted.getKey());
                long issueId = issueToBeDeleted.getId();
                IssueService.DeleteValidationResult validationResult = issueService.validateDelete
                        (archiveUser, issueId);
                if (validationResult.isValid()) {
                    // Issues are deleted without dispatching events for them.
                    issueService.delete(archiveUser, validationResult, EventDispatchOption.DO_NOT_DISPATCH, false);
                    //TODO test and actually test for failure? (you can in validationResult?)
                    log.info("Deleted issue with ID: " + issueId);
                } else {
                    log.warn("Unable to Delete Issue: " + validationResult.getWarningCollection().toString());
                }

                jiraCounter++;
                updateProgress(ACTION_DELETE, jiraCounter, totalSizeOfJira, deleteIssue, id);
            }

            log.info("=========== COMPLETE DELETING ISSUE ===========");
        } else {
            log.info("=========== NOT DELETING ISSUE ===========");
        }

    }


    /**
     * Returns the number of files copied from both storage directories: 0 if neither exists, and
     * the files copied so far on any exception. If both layouts exist, files are copied twice, and
     * the second pass gets renamed copies.
     */
    private int processAttachments(Issue issue, String archiveIssueDir)
    {
        int numAttachment = 0;
        try {
            Collection<Attachment> attachments = issue.getAttachments();
            if (!attachments.isEmpty()) {
                // Older layout: the attachment root, then the project's original key, then the
                // issue key.
                final String attachmentRootPathForBeforeJira7 = attachmentDirectoryAccessor.getAttachmentRootPath().getAbsolutePath();
                final String attachmentPathForBeforeJira7 = attachmentRootPathForBeforeJira7 + File.separator + issue.getProjectObject().getOriginalKey() +
                                                            File.separator + issue.getKey();
                if (new File(attachmentPathForBeforeJira7).exists()) {
                    log.info("Historic path (before jira 7) exists: " + attachmentPathForBeforeJira7);
                    log.info("Processing " + attachments.size() + " attachments from: [" + attachmentPathForBeforeJira7 + "]");
                    numAttachment += copyAttachments(archiveIssueDir, attachments, attachmentPathForBeforeJira7);
                }
                // Current layout as reported by the accessor for this issue; both layouts are
                // checked and copied independently.
                final String attachmentPathSinceJira7 = attachmentDirectoryAccessor.getAttachmentDirectory(issue).getAbsolutePath();
                if (new File(attachmentPathSinceJira7).exists()) {
                    log.info("Modern path (since jira 7) exists " + attachmentPathSinceJira7);
                    log.info("Processing " + attachments.size() + " attachments from: [" + attachmentPathSinceJira7 + "]");
                    numAttachment += copyAttachments(archiveIssueDir, attachments, attachmentPathSinceJira7);
                }
            } else {
                log.info("No attachment to process for " + issue.getKey());
            }
        } catch(NullPointerException npe) {
            // Reached when the accessor is null; files counted before any exception are still
            // included in the return value.
            log.error("NPE",npe);
        } catch (Exception e) {
            log.error("Unable to process attachments: ",e);
        }
        return numAttachment;
    }

    /**
     * mkdir creates only the last level. The project folder above it is normally made by
     * IssueGrabber.exportIssue; if it is missing, the first copy fails and zero is returned.
     */
    private int copyAttachments(String path, Collection<Attachment> attachments, String attacLoc)
    {
        File directory = new File(attacLoc);
        File archivedIssuePath = new File(path);
        if (!archivedIssuePath.exists()) {
            archivedIssuePath.mkdir();
        }

        return copyAttachmentFiles(directory, archivedIssuePath, attachments);
    }

    /**
     * Sources are stored under the attachment id; destinations use the display file name. The
     * first failure skips the rest of this issue's attachments. Returns the number of files copied.
     */
    private int copyAttachmentFiles(final File directory, final File archivedIssuePath, final Collection<Attachment> attachments) {
        int copied = 0;
        try {
            final String dirPath = directory.getPath();
            for (final Attachment attachment : attachments) {
                // In the source folder, each stored file is named by its numeric attachment id.
                final File source = new File(dirPath + File.separator + attachment.getId());
                // Index 0 first tries the plain file name, then the timestamped variant.
                final File destination = new File(resolveUniqueFileName(archivedIssuePath, attachment, 0));
                copyFile(source, destination);
                copied++;
            }
        } catch (FileNotFoundException fnfe)
        {
            log.error("File not found exception", fnfe);
        } catch (Exception e) {
            log.error("Exception",e);
        }
        return copied;
    }

    /**
     * Returns a path in directory that does not yet exist. It tries the plain file name, then the
     * name with the creation time inserted before the extension, then that name with _1, _2 and so
     * on. Example: if report.pdf exists, report_<created>.pdf is tried next, then
     * report_<created>_1.pdf; a null creation time gives report_.pdf.
     */
    private String resolveUniqueFileName(final File directory, final Attachment attachment, final int currentIndex) {
        final String attFilename = attachment.getFilename();
        String ext = ""; //extension

        final String currentName = directory.getPath() + File.separator + attFilename;
        if (!new File(currentName).exists()) {  //if file does not exist
            return currentName;
        }

        final Timestamp attachCreated = attachment.getCreated();

        final String sCreated = attachCreated == null ? "" : timestampFormat.format(attachCreated);

        // Only the last dot splits off the extension, so archive.tar.gz keeps .gz as the extension
        // and archive.tar as the base.
        final int dot = attFilename.lastIndexOf('.');
        final String baseName;
        if (dot == -1) {    //does not contain dot
            baseName = directory.getPath() + File.separator + attFilename + "_" + sCreated;
        } else {            //contains dot
            //some_pic_1289879231.png
            baseName = directory.getPath() + File.separator + attFilename.substring(0, attFilename.lastIndexOf('.')) + "_" + sCreated;
            ext = attFilename.substring(dot);
        }

        final String newName;
        if (currentIndex == 0) {
            newName = baseName + ext;
        } else {
            newName = baseName + "_" + currentIndex + ext;
        }

        if (new File(newName).exists()) {
            // Each recursion bumps the suffix by one and ends at the first free name.
            return resolveUniqueFileName(directory, attachment, currentIndex + 1);
        } else {
            return newName;
        }
    }

    /**
     * FileOutputStream truncates an existing destination, so callers pass a name from
     * resolveUniqueFileName. Data is copied 1 KB at a time until read returns -1, and both streams
     * close even on failure.
     */
    private void copyFile(final File sourceFile, final File destFile) throws IOException {
        try (InputStream is = new FileInputStream(sourceFile); OutputStream os = new FileOutputStream(destFile)) {
            final byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        }
    }

    /**
     * Example: baseDir /data/arch/42/ has length 14 and id 42 has length 2, so the first 14-1-2 =
     * 11 characters, /data/arch/, are kept and the zip is written as /data/arch/42.zip beside the
     * folder.
     */
    private void createZipArchive(int requestId, String baseDir)
            throws Exception
    {
        String zipFile = (requestId + "");
        // the zip is written next to the request directory, named after the request id
        zipFile = baseDir.substring(0,(baseDir.length() - 1 - zipFile.length())) + requestId + ".zip";
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Zip progress is reported as three fixed steps, about 93%, 97% and 100%, not by the
            // bytes written.
            updateProgress(FORMAT_ZIP, 1, 3, false, requestId);
            addDirectoryToZip("", baseDir, zos);

            updateProgress(FORMAT_ZIP, 2, 3, false, requestId);
            zos.flush();

            updateProgress(FORMAT_ZIP, 3, 3, false, requestId);
            //While not totally accurate, works enough for progress bar
        }

    }

    /**
     * A directory recurses into addDirectoryToZip; a file becomes an entry named path/filename,
     * copied in 1 KB chunks, and each putNextEntry also closes the previous entry.
     */
    private void addToZip(final String path, final String srcFile, final ZipOutputStream zip)
            throws Exception
    {
        File folder = new File(srcFile);
        if (folder.isDirectory()) {
            addDirectoryToZip(path, srcFile, zip);
        } else {
            byte[] buf = new byte[1024];
            int len;
            try (FileInputStream in = new FileInputStream(srcFile)) {
                zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Entry names start with the top folder's own name. For a baseDir ending in 42/, a file
     * PRJ/ABC-1.html inside it is stored as 42/PRJ/ABC-1.html. Empty folders add no entries.
     */
    private void addDirectoryToZip(String path, String srcFolder, ZipOutputStream zip)
            throws Exception
    {
        try {
            File folder = new File(srcFolder);
            // File.list returns null when the path is not a readable directory; the
            // NullPointerException that follows is caught below, and that folder is left out of
            // the zip.
            for (String fileName : folder.list()) {
                if (path.equals("")) {
                    addToZip(folder.getName(), srcFolder + "/" + fileName, zip);
                } else {
                    addToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip);
                }
            }
        } catch(NullPointerException npe) {
            log.error("NPE",npe);
        }
    }

    /**
     * Reloads the request row and saves status and progress in its own transaction. Export covers
     * 0–45% when deleting and 0–90% otherwise, deletion covers 45–90%, and zipping covers 90–100%.
     * Example: issue 4 of 10 with deletion gives 4/10*0.45 = 0.18. An unknown type saves the row
     * with its progress unchanged.
     */
    private void updateProgress(String type, int curStat, int total, boolean bDelete, int id)
    {
        transactionTemplate.execute(() -> {
            //updating progress bar & status information
            ArchiveRequest updatedRequest = activeObjects.get(ArchiveRequest.class, id);
            double prog = 0.00;
            if (type.equalsIgnoreCase(FORMAT_HTML)) {
                updatedRequest.setStatus("Exporting issues into HTML format: " + curStat + " of " + total);
                if (bDelete) {
                    prog = (double) curStat / total * 0.45;     //assume HTML generation encompass the first 45% of the progress (if delete is selected)
                } else {
                    prog = (double) curStat / total * 0.90;     //assume HTML generation encompass the first 90% of the progress (if delete is NOT selected)
                }
                updatedRequest.setProgress(prog);
            } else if (type.equalsIgnoreCase(ACTION_DELETE)) {
                updatedRequest.setStatus("Deleting Archived Issue from Jira: " + curStat + " of " + total);
                prog = ((double) curStat / total * 0.45) + 0.45;    //the remaining 45% assume deleting
                updatedRequest.setProgress(prog);
            } else if (type.equalsIgnoreCase(FORMAT_ZIP)) {
                updatedRequest.setStatus("Generating downloadable file");
                prog = 0.9 + ((double) curStat / total * 0.1); //the final 10% (of 100%) will be processed during the zip file generation
                updatedRequest.setProgress(prog);
            }

            log.info("Updating Progress Bar: " + prog + " for requestId: " + id);
            updatedRequest.save();
            return null;
        });
    }

    /**
     * Stores the start time taken when handling began, sets progress to 1.0 and size to the number
     * of issues found, and sets the status to Error if any error was collected, otherwise
     * Completed.
     */
    private void completeRequest(String createdTimestamp, String finishTimestamp, int numOfIssues, ArrayList<String> errors, int id)
    {
        transactionTemplate.execute(() -> {
            // update request with timestamps + final progress
            ArchiveRequest updateRequest = activeObjects.get(ArchiveRequest.class, id);
            updateRequest.setCreated(createdTimestamp);
            updateRequest.setCompleted(finishTimestamp);
            updateRequest.setProgress(1.0);
            updateRequest.setSize(numOfIssues);
            updateRequest.setStatus("Completed");
            if (!(errors.isEmpty()))  //there is an error
            {
                updateRequest.setStatus("Error");
            }
            updateRequest.save();
            return null;
        });
    }

    /**
     * Always inserts a new ArchiveInfo row for the request. Errors are joined one per line; errors
     * and message are left unset when their lists are empty.
     */
    private void saveArchiveInfo(JSONArray archiveInfo, ArrayList<String> errors, int id)
    {
        transactionTemplate.execute(() -> {
            // create new archive info
            ArchiveInfo newAInfo = activeObjects.create(ArchiveInfo.class);
            newAInfo.setRequestID(id);
            if (!(errors.isEmpty()))  //there is an error
            {
                StringBuilder mes = new StringBuilder();
                errors.forEach(s -> mes.append(s + System.lineSeparator()));
                newAInfo.setErrors(mes.toString());     //set the error message here
            }
            if (archiveInfo.length() != 0) { //if there are any info
                newAInfo.setMessage(archiveInfo.toString());
            }
            newAInfo.save();
            return null;
        });
    }
}
