// Stand-in for SAL's UserManager: the remote user is the host's logged-in user; admins are the members of jira-administrators.
package com.atlassian.sal.api.user;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import javax.servlet.http.HttpServletRequest;

public class UserManager {
    private static final String ADMINISTRATORS = "jira-administrators";

    private final JiraAuthenticationContext authenticationContext;
    private final com.atlassian.jira.user.util.UserManager users;
    private final GroupManager groupManager;

    public UserManager(JiraAuthenticationContext authenticationContext,
                       com.atlassian.jira.user.util.UserManager users, GroupManager groupManager) {
        this.authenticationContext = authenticationContext;
        this.users = users;
        this.groupManager = groupManager;
    }

    public UserKey getRemoteUserKey() {
        UserProfile profile = getRemoteUser();
        return profile == null ? null : profile.getUserKey();
    }

    public UserProfile getRemoteUser() {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        return user == null ? null : new UserProfile(new UserKey(user.getKey()), user.getUsername());
    }

    /** The stand-in host has set the request's user as the logged-in user of this thread. */
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return getRemoteUser();
    }

    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && groupManager.isUserInGroup(users.getUserByKey(userKey.getStringValue()), ADMINISTRATORS);
    }

    public boolean isAdmin(UserKey userKey) {
        return isSystemAdmin(userKey);
    }
}
