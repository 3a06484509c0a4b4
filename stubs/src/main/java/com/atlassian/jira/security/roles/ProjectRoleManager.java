// Stand-in for the host's ProjectRoleManager: project roles and their members.
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ProjectRoleManager {
    private final Map<Long, ProjectRole> roles = new LinkedHashMap<>();
    private final Set<String> members = new LinkedHashSet<>();

    /** Stand-in: creates a role (ids from 10000 on). */
    public synchronized ProjectRole createRole(String name) {
        ProjectRole role = new ProjectRole(10000L + roles.size(), name);
        roles.put(role.getId(), role);
        return role;
    }

    /** Stand-in: gives the user the role in the project. */
    public synchronized void addUserToRole(ApplicationUser user, Project project, ProjectRole role) {
        members.add(member(user, project, role.getId()));
    }

    public synchronized Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(roles.values());
    }

    /** The roles the user holds in the project (none for no user); a null project throws, as in the host. */
    public synchronized Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        if (project == null) {
            throw new IllegalArgumentException("Project can not be null");
        }
        if (user == null) {
            return new ArrayList<>();
        }
        return roles.values().stream().filter(r -> members.contains(member(user, project, r.getId())))
                .collect(Collectors.toList());
    }

    private static String member(ApplicationUser user, Project project, Long roleId) {
        return user.getKey().toLowerCase() + "/" + project.getId() + "/" + roleId;
    }
}
