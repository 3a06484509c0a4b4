// Stand-in for the host's IssueViewFieldParams: which fields an issue view shows (none named: all of them).
package com.atlassian.jira.plugin.issueview;

import java.util.Set;

public class IssueViewFieldParams {
    private final Set<String> fieldIds;

    public IssueViewFieldParams(Set<String> fieldIds) {
        this.fieldIds = fieldIds;
    }

    public boolean isAllFields() {
        return fieldIds.isEmpty();
    }

    public boolean isFieldShown(String fieldId) {
        return isAllFields() || fieldIds.contains(fieldId);
    }
}
