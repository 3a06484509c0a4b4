// Stand-in for the host's interface of a custom field type holding several values that may be options.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import java.util.Set;

public interface MultipleSettableCustomFieldType<T, S> extends CustomFieldType<T, S> {
    Options getOptions(FieldConfig fieldConfig, JiraContextNode jiraContextNode);

    Set<Long> getIssueIdsWithValue(CustomField customField, Option option);

    void removeValue(CustomField customField, Issue issue, Option option);
}
