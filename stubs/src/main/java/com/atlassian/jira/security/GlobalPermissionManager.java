// Stand-in for the host's GlobalPermissionManager: administrators are the members of jira-administrators.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

public class GlobalPermissionManager {
    public static final String ADMIN_GROUP = "jira-administrators";
    private final GroupManager groupManager;

    public GlobalPermissionManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public boolean hasPermission(GlobalPermissionKey key, ApplicationUser user) {
        // The key is ignored: jira-administrators members hold every global permission,
        // SYSTEM_ADMIN included.
        return user != null && groupManager.isUserInGroup(user, ADMIN_GROUP);
    }
}
