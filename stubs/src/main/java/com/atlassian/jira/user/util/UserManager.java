// Stand-in for the host's user manager: the users held in memory, by name (the name is the key).
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserManager {
    private final Map<String, ApplicationUser> users = new LinkedHashMap<>();

    /** Stand-in: adds a user. */
    public synchronized ApplicationUser createUser(String username, String displayName, String emailAddress) {
        ApplicationUser user = new ApplicationUser(username, displayName, emailAddress);
        users.put(username.toLowerCase(), user);
        return user;
    }

    public synchronized ApplicationUser getUserByName(String username) {
        return username == null ? null : users.get(username.toLowerCase());
    }

    public ApplicationUser getUserByKey(String key) {
        return getUserByName(key);
    }

    /** A user that is not (or no longer) known comes back as an inactive-looking placeholder. */
    public ApplicationUser getUserByKeyEvenWhenUnknown(String key) {
        ApplicationUser user = getUserByKey(key);
        return user != null || key == null ? user : new ApplicationUser(key, key, null);
    }
}
