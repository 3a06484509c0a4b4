// Stand-in for the host's ConfigureData: the project just created from the template.
package com.atlassian.jira.project.template.hook;

import com.atlassian.jira.project.Project;

public class ConfigureData {
    private final Project project;

    public ConfigureData(Project project) {
        this.project = project;
    }

    public Project project() {
        return project;
    }
}
