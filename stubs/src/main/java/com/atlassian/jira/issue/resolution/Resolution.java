// Stand-in for the host's Resolution: an issue resolution held by the stand-in ConstantsManager.
package com.atlassian.jira.issue.resolution;

public class Resolution {
    private final String id;
    private final String name;

    public Resolution(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
