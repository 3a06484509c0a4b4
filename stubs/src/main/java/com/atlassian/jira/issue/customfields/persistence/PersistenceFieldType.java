// Stand-in for the host's column kinds of stored custom field values.
package com.atlassian.jira.issue.customfields.persistence;

public enum PersistenceFieldType {
    TYPE_LIMITED_TEXT
}
