// Stand-in for the host's context handed to RestAwareCustomFieldType.getFieldTypeInfo.
package com.atlassian.jira.issue.fields.rest;

public interface FieldTypeInfoContext {
}
