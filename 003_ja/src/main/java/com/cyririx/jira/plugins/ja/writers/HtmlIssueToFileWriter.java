/*
 * Writes an issue to homeDirectory plus the issue key plus ".html", using the content of Jira's
 * built-in HTML issue view module. Each call looks up the enabled module, builds view parameters
 * from an empty request map, renders the issue and writes the text out. When the module cannot be
 * found it logs an error and writes nothing.
 */
package com.cyririx.jira.plugins.ja.writers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issueview.IssueView;
import com.atlassian.jira.plugin.issueview.IssueViewFieldParams;
import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParamsHelper;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParamsImpl;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class HtmlIssueToFileWriter implements ArchiveIssueToFileWriter {
  private static final Logger logger = Logger.getLogger("com.akeles.plugins.archive.HtmlIssueToFileWriter");
  
  @ComponentImport private final PluginAccessor pluginAccessor;
  @ComponentImport private final IssueViewRequestParamsHelper issueViewRequestParamsHelper;
  private static final String ISSUE_HTML_MODULE_KEY = "jira.issueviews:issue-html";

  @Inject
  public HtmlIssueToFileWriter(PluginAccessor pluginAccessor, IssueViewRequestParamsHelper issueViewRequestParamsHelper) {
    this.pluginAccessor = pluginAccessor;
    this.issueViewRequestParamsHelper = issueViewRequestParamsHelper;
  }

  @Override
  public void writeIssue(String homeDirectory, Issue issue) throws IOException {
    IssueViewModuleDescriptor pluginModule = getPluginModule();
    if(pluginModule == null) {
      logger.error("Could not find any enabled plugin with key " + ISSUE_HTML_MODULE_KEY);
      return;
    }
        
    // Create a file for each issue
    String key = issue.getKey();
    // homeDirectory is joined directly to the key, so it must end with a file separator; e.g.
    // "/data/archives/" and ABC-1 give /data/archives/ABC-1.html.
    File file = new File(homeDirectory + key + ".html");
    
    IssueView issueView = pluginModule.getIssueView();
    // Field params come from an empty request parameter map, since no web request drives this
    // rendering.
    IssueViewFieldParams hidden = issueViewRequestParamsHelper.getIssueViewFieldParams (new HashMap<>());
    String content = issueView.getContent(issue, new IssueViewRequestParamsImpl(hidden));

    // Write content to the file
    try (BufferedWriter output = new BufferedWriter(new FileWriter(file.getAbsoluteFile()))) {
      if (!file.exists()) {
        if (file.createNewFile()) logger.info("Created file: " + file.getName());
      }
      output.write(content);
      logger.debug("Wrote issue content to " + file.getAbsolutePath());
    }
  }

  @Nullable
  private IssueViewModuleDescriptor getPluginModule() {
    try {
      return (IssueViewModuleDescriptor) pluginAccessor.getEnabledPluginModule(ISSUE_HTML_MODULE_KEY);
    } catch (ClassCastException|IllegalArgumentException ex) {
      logger.error("Unable to cast to IssueViewModuleDescriptor for " + ISSUE_HTML_MODULE_KEY, ex);
      return null;
    }
  }
}
