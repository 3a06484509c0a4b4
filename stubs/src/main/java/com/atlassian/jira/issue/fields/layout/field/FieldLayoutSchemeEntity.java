// Stand-in for the host's FieldLayoutSchemeEntity: which field configuration an issue type (null: all others) uses.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.issuetype.IssueType;

public interface FieldLayoutSchemeEntity {
    void setIssueTypeId(String issueTypeId);

    IssueType getIssueTypeObject();

    Long getFieldLayoutId();

    void setFieldLayoutId(Long fieldLayoutId);
}
