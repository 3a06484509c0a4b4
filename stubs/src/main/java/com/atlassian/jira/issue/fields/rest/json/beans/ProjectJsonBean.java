// Stand-in for the host's ProjectJsonBean: a project in REST JSON (the short form: self, id, key, name).
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.project.Project;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProjectJsonBean {
    private final String self;
    private final String id;
    private final String key;
    private final String name;

    private ProjectJsonBean(Project project, JiraBaseUrls urls) {
        self = urls.restApi2BaseUrl() + "project/" + project.getId();
        id = String.valueOf(project.getId());
        key = project.getKey();
        name = project.getName();
    }

    /**
     * The beans carry self, id, key and name only, while the host's short beans also hold avatar
     * URLs.
     */
    public static Collection<ProjectJsonBean> shortBeans(Collection<Project> projects, JiraBaseUrls urls) {
        List<ProjectJsonBean> beans = new ArrayList<>();
        for (Project project : projects) {
            beans.add(new ProjectJsonBean(project, urls));
        }
        return beans;
    }

    public String getSelf() {
        return self;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
