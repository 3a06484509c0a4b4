// Stand-in for the host's PermissionManager: every logged-in user browses every project; other project
// permissions belong to the project lead and the administrators.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.stream.Collectors;

public class PermissionManager {
    private final ProjectManager projectManager;
    private final GlobalPermissionManager globalPermissionManager;

    public PermissionManager(ProjectManager projectManager, GlobalPermissionManager globalPermissionManager) {
        this.projectManager = projectManager;
        this.globalPermissionManager = globalPermissionManager;
    }

    public boolean hasPermission(ProjectPermissionKey key, Project project, ApplicationUser user) {
        // A null user is refused here; Jira treats null as anonymous and grants what the
        // permission scheme allows to anyone.
        if (user == null || project == null) {
            return false;
        }
        return ProjectPermissions.BROWSE_PROJECTS.equals(key)
                || globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)
                || project.getProjectLead() != null && project.getProjectLead().getKey().equals(user.getKey());
    }

    public Collection<Project> getProjects(ProjectPermissionKey key, ApplicationUser user) {
        return projectManager.getProjectObjects().stream()
                .filter(p -> hasPermission(key, p, user)).collect(Collectors.toList());
    }
}
