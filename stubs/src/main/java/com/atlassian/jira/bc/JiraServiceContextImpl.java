// Stand-in for the host's JiraServiceContextImpl: the user a service call is made for.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public class JiraServiceContextImpl {
    private final ApplicationUser user;

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }
}
