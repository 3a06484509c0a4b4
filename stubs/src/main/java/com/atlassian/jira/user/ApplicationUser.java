// Stand-in for the host's ApplicationUser: a user of the stand-in host.
package com.atlassian.jira.user;

public class ApplicationUser {
    private final String username;
    private final String displayName;
    private final String emailAddress;

    public ApplicationUser(String username, String displayName, String emailAddress) {
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    /**
     * Key equals username here; in Jira they are separate and can differ.
     */
    public String getKey() {
        return username;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isActive() {
        return true;
    }

    @Override
    public String toString() {
        return username;
    }
}
