// Stand-in for the host's Status: a workflow status held by the stand-in ConstantsManager.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

/**
 * This is a class with a public constructor, whereas Status in Jira is an interface.
 */
public class Status {
    private final String id;
    private final String name;
    private final StatusCategory statusCategory;

    public Status(String id, String name, StatusCategory statusCategory) {
        this.id = id;
        this.name = name;
        this.statusCategory = statusCategory;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public StatusCategory getStatusCategory() {
        return statusCategory;
    }

    @Override
    public String toString() {
        return name;
    }
}
