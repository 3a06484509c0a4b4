// Stand-in for the host's ProjectManager: projects and project categories held in memory.
package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProjectManager {
    private final Map<Long, Project> projects = new TreeMap<>();
    private final List<ProjectCategory> categories = new ArrayList<>();
    private long nextId = 10000;

    /** Stand-in: creates a project (ids from 10000 on). */
    public synchronized Project createProject(String key, String name, ApplicationUser lead) {
        Project project = new Project(nextId++, key.toUpperCase(), name, lead);
        projects.put(project.getId(), project);
        return project;
    }

    public synchronized Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    public synchronized Project getProjectObjByKey(String key) {
        return projects.values().stream().filter(p -> p.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    /**
     * Ignores case in this stub; Jira's getProjectByCurrentKey is case-sensitive and has a
     * separate IgnoreCase variant.
     */
    public Project getProjectByCurrentKey(String key) {
        return getProjectObjByKey(key);
    }

    public synchronized Project getProjectObjByName(String name) {
        return projects.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public synchronized List<Project> getProjectObjects() {
        return new ArrayList<>(projects.values());
    }

    public synchronized ProjectCategory createProjectCategory(String name, String description) {
        ProjectCategory category = new ProjectCategory(10000L + categories.size(), name, description);
        categories.add(category);
        return category;
    }

    public synchronized ProjectCategory getProjectCategoryObjectByName(String name) {
        return categories.stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public synchronized void setProjectCategory(Project project, ProjectCategory category) {
        project.projectCategory = category;
    }

    /** Stand-in: removes a project. */
    public synchronized void removeProject(Project project) {
        projects.remove(project.getId());
    }
}
