/*
 * Writes an issue to homeDirectory plus the issue key plus ".pdf" by asking the PDF plugin's
 * PdfApi, taken from PdfApiServiceHelper, to render the issue-fo.vm template. Without the service
 * it logs and skips the issue.
 */
package com.cyririx.jira.plugins.ja.writers;

import com.cyririx.jira.plugins.ja.utils.PdfApiServiceHelper;
import com.atlassian.jira.issue.Issue;
import com.midori.jira.plugin.pdfview.api.PdfApi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class PdfIssueToFileWriter implements ArchiveIssueToFileWriter {
  private static final Logger logger = Logger.getLogger("com.akeles.plugins.archive.PdfIssueToFileWriter");

  private final PdfApiServiceHelper pdfApiServiceHelper;

  public PdfIssueToFileWriter(final PdfApiServiceHelper pdfApiServiceHelper) {
    this.pdfApiServiceHelper = pdfApiServiceHelper;
  }

  @Override
  public void writeIssue(String homeDirectory, Issue issue) throws IOException {    
    // Get api service
    Object pdfApi = pdfApiServiceHelper.getPdfApi();
    if (pdfApi == null) {
      logger.info("PdfApi component is null, will not write issue to PDF format.");
      return;
    }

    // Make a file
    final String key = issue.getKey();
    // As with the HTML writer, homeDirectory needs a trailing separator.
    File file = new File(homeDirectory + key + ".pdf");
    Path filePath = Paths.get(file.getAbsolutePath());
    // An existing file is not overwritten: the IOException stops this issue and reaches the
    // caller.
    if (Files.exists(filePath)) {
      logger.error("The PDF file " + filePath + " already exists!");
      throw new IOException("The PDF file " + filePath + " already exists!");
    }

    // Ask the PDF plugin for a PDF
    String pdfContent = ((PdfApi)pdfApi).getPdf("issue-fo.vm", key, issue, Collections.emptyMap());

    // Write PDF
    Files.write(filePath, pdfContent.getBytes());
    logger.debug("Wrote issue content to " + file.getAbsolutePath());
  }
}
