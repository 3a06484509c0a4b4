// Stand-in for the host's FieldLayoutSchemeEntityImpl.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import org.ofbiz.core.entity.GenericValue;

public class FieldLayoutSchemeEntityImpl implements FieldLayoutSchemeEntity {
    private final ConstantsManager constantsManager;
    private String issueTypeId;
    private Long fieldLayoutId;

    /**
     * The GenericValue is ignored, though the host's class reads its fields from it.
     */
    public FieldLayoutSchemeEntityImpl(FieldLayoutManager fieldLayoutManager, GenericValue genericValue,
                                       ConstantsManager constantsManager) {
        this.constantsManager = constantsManager;
    }

    public void setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    public IssueType getIssueTypeObject() {
        return issueTypeId == null ? null : constantsManager.getIssueType(issueTypeId);
    }

    public Long getFieldLayoutId() {
        return fieldLayoutId;
    }

    public void setFieldLayoutId(Long fieldLayoutId) {
        this.fieldLayoutId = fieldLayoutId;
    }
}
