// Stand-in for the host's built-in issue HTML view (jira.issueviews:issue-html): a plain page of the issue's
// fields, one table row per field with a label cell and a value cell, among them the "Attachments:" row.
package com.atlassian.jira.plugin.issueview;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import java.util.stream.Collectors;
import org.springframework.web.util.HtmlUtils;

public class IssueView {
    public String getContent(Issue issue, IssueViewRequestParamsImpl params) {
        IssueViewFieldParams fields = params.getIssueViewFieldParams();
        // This stub renders only these eight rows; Jira's HTML issue view also shows fields such
        // as assignee, priority and comments.
        StringBuilder html = new StringBuilder("<html>\n<head><title>[" + issue.getKey() + "] "
                + escape(issue.getSummary()) + "</title></head>\n<body>\n<h3>[" + issue.getKey() + "] "
                + escape(issue.getSummary()) + "</h3>\n<table class=\"grid\" width=\"100%\">\n");
        row(html, fields, "project", "Project", issue.getProjectObject().getName());
        row(html, fields, "issuetype", "Type", issue.getIssueType() == null ? null : issue.getIssueType().getName());
        row(html, fields, "status", "Status", issue.getStatus() == null ? null : issue.getStatus().getName());
        row(html, fields, "reporter", "Reporter", issue.getReporter() == null ? null : issue.getReporter().getDisplayName());
        // Dates come out through String.valueOf here, whereas Jira formats them for the viewing
        // user.
        row(html, fields, "created", "Created", String.valueOf(issue.getCreated()));
        row(html, fields, "updated", "Updated", String.valueOf(issue.getUpdated()));
        row(html, fields, "description", "Description", issue.getDescription());
        row(html, fields, "attachment", "Attachments", issue.getAttachments().stream()
                .map(Attachment::getFilename).collect(Collectors.joining(", ")));
        return html.append("</table>\n</body>\n</html>\n").toString();
    }

    private static void row(StringBuilder html, IssueViewFieldParams fields, String id, String label, String value) {
        if (fields.isFieldShown(id)) {
            html.append("<tr><td bgcolor=\"#f0f0f0\" width=\"20%\" valign=\"top\"><b>").append(label)
                    .append(":</b></td><td bgcolor=\"#ffffff\" valign=\"top\">").append(escape(value))
                    .append("</td></tr>\n");
        }
    }

    private static String escape(String text) {
        return text == null ? "" : HtmlUtils.htmlEscape(text);
    }
}
