// Stand-in for the host's interface of a custom field type whose values can be sorted.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface SortableCustomField<T> {
    int compare(T first, T second, FieldConfig fieldConfig);
}
