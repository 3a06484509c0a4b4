// Stand-in for the host's REST edit operations of a project-valued custom field (REST field edits are not served).
package com.atlassian.jira.issue.customfields.impl.rest;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.bean.I18nBean;

public class ProjectCustomFieldOperationsHandler implements RestFieldOperationsHandler {
    public ProjectCustomFieldOperationsHandler(ProjectManager projectManager, CustomField field, I18nBean i18nHelper) {
    }
}
