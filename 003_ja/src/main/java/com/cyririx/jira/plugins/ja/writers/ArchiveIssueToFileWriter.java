/*
 * Common contract for writing one issue into an archive directory.
 */
package com.cyririx.jira.plugins.ja.writers;

import com.atlassian.jira.issue.Issue;

import java.io.IOException;

public interface ArchiveIssueToFileWriter {
  void writeIssue(String homeDirectory, Issue issue) throws IOException;
}
