// Stand-in for the host's user directory Group: a named group.
package com.atlassian.crowd.embedded.api;

public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
