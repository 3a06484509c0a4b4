// Stand-in for the host's GroupPickerSearchService: the GroupManager's groups whose name contains the query.
package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import java.util.List;
import java.util.stream.Collectors;

public class GroupPickerSearchService {
    private final GroupManager groupManager;

    public GroupPickerSearchService(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public List<Group> findGroups(String query) {
        String part = query == null ? "" : query.toLowerCase();
        return groupManager.getAllGroups().stream()
                .filter(g -> g.getName().toLowerCase().contains(part)).collect(Collectors.toList());
    }
}
