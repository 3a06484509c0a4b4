// Stand-in for the host's custom field type interface: a type known by its module key and name.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType<T, S> {
    String getKey();

    String getName();
}
