// Stand-in for the host's ProjectCategory: a named category of projects.
package com.atlassian.jira.project;

public class ProjectCategory {
    private final Long id;
    private final String name;
    private final String description;

    public ProjectCategory(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
