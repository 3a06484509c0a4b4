// Stand-in for the host's GroupManager: groups and their members held in memory.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GroupManager {
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Set<ApplicationUser>> members = new LinkedHashMap<>();

    /**
     * An existing name, in any case, returns the group already held in this stub; Jira's
     * createGroup throws for a group that exists.
     */
    public synchronized Group createGroup(String name) {
        members.computeIfAbsent(name.toLowerCase(), k -> new LinkedHashSet<>());
        return groups.computeIfAbsent(name.toLowerCase(), k -> new Group(name));
    }

    public synchronized Collection<Group> getAllGroups() {
        return new ArrayList<>(groups.values());
    }

    public synchronized void addUserToGroup(ApplicationUser user, Group group) {
        createGroup(group.getName());
        members.get(group.getName().toLowerCase()).add(user);
    }

    public synchronized boolean isUserInGroup(ApplicationUser user, String groupName) {
        Set<ApplicationUser> users = groupName == null ? null : members.get(groupName.toLowerCase());
        return user != null && users != null
                && users.stream().anyMatch(u -> u.getKey().equalsIgnoreCase(user.getKey()));
    }

    public synchronized Collection<ApplicationUser> getUsersInGroup(String groupName) {
        Set<ApplicationUser> users = groupName == null ? null : members.get(groupName.toLowerCase());
        return users == null ? new ArrayList<>() : new ArrayList<>(users);
    }
}
