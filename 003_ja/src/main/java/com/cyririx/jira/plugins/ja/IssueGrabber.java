/*
 * Exports one issue, looked up by key, into a directory that the caller sets beforehand, writing
 * an HTML and/or PDF rendering through the injected writers. The directory is held in instance
 * state, so setArchiveDirectory must be called before exportIssue, and every export goes to the
 * last directory set.
 */
package com.cyririx.jira.plugins.ja;

import com.cyririx.jira.plugins.ja.writers.HtmlIssueToFileWriter;
import com.cyririx.jira.plugins.ja.writers.PdfIssueToFileWriter;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;

@Named("IssueGrabber")
public class IssueGrabber {

    private static final Logger log = Logger.getLogger("com.akeles.plugins.archive.IssueGrabber");
    /**
     * Null until setArchiveDirectory is called, in which case building the File in exportIssue
     * throws NullPointerException.
     */
    private String archiveDir;

    @ComponentImport
    private final IssueManager issueManager;
    private final HtmlIssueToFileWriter htmlIssueToFileWriter;
    private final PdfIssueToFileWriter pdfIssueToFileWriter;
    @Inject
    public IssueGrabber(IssueManager issueManager, HtmlIssueToFileWriter htmlIssueToFileWriter, PdfIssueToFileWriter pdfIssueToFileWriter)
    {
        this.issueManager = issueManager;
        this.htmlIssueToFileWriter = htmlIssueToFileWriter;
        this.pdfIssueToFileWriter = pdfIssueToFileWriter;
    }

    /**
     * Returns false when the key matches no issue or the directory can neither be found nor
     * created; otherwise returns true, even if neither format was chosen. Both option keys must be
     * present, since a missing one unboxes null and throws.
     */
    protected boolean exportIssue(String issueKey,HashMap<String, Boolean> outputOptions) throws IOException
    {
        MutableIssue issueObject = issueManager.getIssueObject(issueKey);
        if (null == issueObject) {
            log.error("Could not find issue with issue key " + issueKey);
            return false;
        }

        //create directory for export
        File file = new File(archiveDir);
        // mkdirs also creates missing parent folders, such as the archive path above the project
        // folder.
        if (file.exists() || file.mkdirs()) {
            log.debug("created directory: " + file.getAbsolutePath());
        } else {
            log.error("File not exist"); //TODO: further error handling needed?
            return false;
        }

        if (outputOptions.get("outputHtml"))
        {
            htmlIssueToFileWriter.writeIssue(archiveDir,issueObject);
        }

        if (outputOptions.get("outputPdf"))
        {
            pdfIssueToFileWriter.writeIssue(archiveDir,issueObject);
        }


        return true;
    }

    public void setArchiveDirectory(String archiveDirectory) { archiveDir = archiveDirectory; }
}
