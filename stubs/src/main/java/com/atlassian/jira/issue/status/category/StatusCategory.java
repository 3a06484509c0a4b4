// Stand-in for the host's StatusCategory: the category (and its colour) a status belongs to.
package com.atlassian.jira.issue.status.category;

public class StatusCategory {
    private final Long id;
    private final String key;
    private final String name;
    private final String colorName;

    public StatusCategory(Long id, String key, String name, String colorName) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.colorName = colorName;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getColorName() {
        return colorName;
    }
}
