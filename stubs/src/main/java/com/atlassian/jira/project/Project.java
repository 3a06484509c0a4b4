// Stand-in for the host's Project: a project held by the stand-in ProjectManager.
package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.user.ApplicationUser;

public class Project {
    public static final long ASSIGNEE_TYPE_UNASSIGNED = 3L;
    private final Long id;
    private final String key;
    private String name;
    private String description;
    private final ApplicationUser projectLead;
    private String url;
    private Long assigneeType = ASSIGNEE_TYPE_UNASSIGNED;
    private Avatar avatar;
    ProjectCategory projectCategory;

    public Project(Long id, String key, String name, ApplicationUser projectLead) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.projectLead = projectLead;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Same as the current key in this stub; Jira gives the key the project had when created, even
     * after a key change.
     */
    public String getOriginalKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ApplicationUser getProjectLead() {
        return projectLead;
    }

    public String getLeadUserName() {
        return projectLead == null ? null : projectLead.getUsername();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getAssigneeType() {
        return assigneeType;
    }

    public void setAssigneeType(Long assigneeType) {
        this.assigneeType = assigneeType;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public ProjectCategory getProjectCategory() {
        return projectCategory;
    }

    @Override
    public String toString() {
        return key;
    }
}
