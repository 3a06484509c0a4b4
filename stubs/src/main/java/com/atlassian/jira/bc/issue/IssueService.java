// Stand-in for the host's IssueService (delete only): a user with the delete permission on the issue's project
// deletes it from the IssueManager.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.List;

public class IssueService {
    private final IssueManager issueManager;
    private final PermissionManager permissionManager;

    public IssueService(IssueManager issueManager, PermissionManager permissionManager) {
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
    }

    public static class DeleteValidationResult {
        private final MutableIssue issue;
        private final List<String> warnings;

        DeleteValidationResult(MutableIssue issue, List<String> warnings) {
            this.issue = issue;
            this.warnings = warnings;
        }

        public boolean isValid() {
            return warnings.isEmpty();
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public List<String> getWarningCollection() {
            return warnings;
        }
    }

    public DeleteValidationResult validateDelete(ApplicationUser user, Long issueId) {
        MutableIssue issue = issueManager.getIssueObject(issueId);
        List<String> warnings = new ArrayList<>();
        if (issue == null) {
            // Failures go into the warnings, which alone decide isValid; Jira reports them in the
            // result's error collection instead.
            warnings.add("The issue " + issueId + " does not exist.");
        } else if (!permissionManager.hasPermission(ProjectPermissions.DELETE_ISSUES, issue.getProjectObject(), user)) {
            warnings.add("You do not have permission to delete the issue " + issue.getKey() + ".");
        }
        return new DeleteValidationResult(issue, warnings);
    }

    /** Deletes a validated issue; no event is sent in the stand-in host, whatever the option. */
    public void delete(ApplicationUser user, DeleteValidationResult result, EventDispatchOption eventDispatchOption,
                       boolean sendMail) {
        if (!result.isValid()) {
            throw new IllegalStateException("the delete was not validated");
        }
        // sendMail is ignored too, and Jira's delete returns an ErrorCollection rather than
        // nothing.
        issueManager.deleteIssueNoEvent(result.getIssue());
    }
}
