// Stand-in for the host's interface of a custom field type whose values can name groups.
package com.atlassian.jira.issue.customfields;

import java.util.List;

public interface GroupSelectorField {
    List<String> getIdentifiersForGroup(String groupName);
}
