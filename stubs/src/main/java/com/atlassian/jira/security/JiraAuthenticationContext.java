// Stand-in for the host's JiraAuthenticationContext: the logged-in user of the current thread.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public class JiraAuthenticationContext {
    private static final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }
}
