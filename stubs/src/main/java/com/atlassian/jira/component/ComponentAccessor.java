// Stand-in for the host's ComponentAccessor: looks the host's components up in the stand-in container.
package com.atlassian.jira.component;

import standin.Host;

public class ComponentAccessor {
    public static <T> T getComponent(Class<T> type) {
        return Host.component(type);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return Host.component(type);
    }

    /**
     * Jira looks this one up among components exported by OSGi plugins; here it is the same
     * container lookup as getComponent.
     */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return Host.component(type);
    }

    public static com.atlassian.jira.user.util.UserManager getUserManager() {
        return getComponent(com.atlassian.jira.user.util.UserManager.class);
    }

    public static com.atlassian.jira.project.ProjectManager getProjectManager() {
        return getComponent(com.atlassian.jira.project.ProjectManager.class);
    }

    public static com.atlassian.jira.issue.CustomFieldManager getCustomFieldManager() {
        return getComponent(com.atlassian.jira.issue.CustomFieldManager.class);
    }

    public static com.atlassian.jira.config.ConstantsManager getConstantsManager() {
        return getComponent(com.atlassian.jira.config.ConstantsManager.class);
    }

    public static com.atlassian.jira.security.groups.GroupManager getGroupManager() {
        return getComponent(com.atlassian.jira.security.groups.GroupManager.class);
    }

    public static com.atlassian.jira.issue.IssueManager getIssueManager() {
        return getComponent(com.atlassian.jira.issue.IssueManager.class);
    }

    public static com.atlassian.jira.avatar.AvatarManager getAvatarManager() {
        return getComponent(com.atlassian.jira.avatar.AvatarManager.class);
    }

    public static com.atlassian.jira.issue.comments.CommentManager getCommentManager() {
        return getComponent(com.atlassian.jira.issue.comments.CommentManager.class);
    }

    public static com.atlassian.jira.issue.fields.screen.FieldScreenManager getFieldScreenManager() {
        return getComponent(com.atlassian.jira.issue.fields.screen.FieldScreenManager.class);
    }

    public static com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager getIssueTypeScreenSchemeManager() {
        return getComponent(com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager.class);
    }

    public static com.atlassian.jira.config.properties.ApplicationProperties getApplicationProperties() {
        return getComponent(com.atlassian.jira.config.properties.ApplicationProperties.class);
    }

    public static com.atlassian.jira.bc.issue.IssueService getIssueService() {
        return getComponent(com.atlassian.jira.bc.issue.IssueService.class);
    }
}
