// Stand-in for the host's IssueType: an issue type held by the stand-in ConstantsManager.
package com.atlassian.jira.issue.issuetype;

/**
 * This is a class with a public constructor, whereas IssueType in Jira is an interface.
 */
public class IssueType {
    private final String id;
    private final String name;
    private final String description;
    private final String iconUrl;

    public IssueType(String id, String name, String description, String iconUrl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        return name;
    }
}
