// Stand-in for the host's IssueTypeScreenSchemeEntityImpl.
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import org.ofbiz.core.entity.GenericValue;

public class IssueTypeScreenSchemeEntityImpl implements IssueTypeScreenSchemeEntity {
    private FieldScreenScheme fieldScreenScheme;

    /**
     * Every argument is ignored, and unlike the host's entity it holds no issue type id.
     */
    public IssueTypeScreenSchemeEntityImpl(IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
                                           GenericValue genericValue, FieldScreenSchemeManager fieldScreenSchemeManager,
                                           ConstantsManager constantsManager) {
    }

    public FieldScreenScheme getFieldScreenScheme() {
        return fieldScreenScheme;
    }

    public void setFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        this.fieldScreenScheme = fieldScreenScheme;
    }
}
