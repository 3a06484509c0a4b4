// Stand-in for the host's CustomFieldValuePersister: each issue's stored values of each custom field, in memory;
// text columns keep each value's text.
package com.atlassian.jira.issue.customfields.persistence;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CustomFieldValuePersister {
    private final Map<String, Map<Long, List<Object>>> values = new HashMap<>();

    public synchronized List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType type) {
        return new ArrayList<>(byIssue(field).getOrDefault(issueId, new ArrayList<>()));
    }

    /**
     * The type argument is ignored and each value is kept as its String.valueOf text, while the
     * host stores each value in the column that the type names.
     */
    public synchronized void updateValues(CustomField field, Long issueId, PersistenceFieldType type, Collection<?> dbValues) {
        List<Object> stored = new ArrayList<>();
        for (Object value : dbValues) {
            stored.add(String.valueOf(value));
        }
        byIssue(field).put(issueId, stored);
    }

    public synchronized Set<Long> getIssueIdsWithValue(CustomField field, PersistenceFieldType type, Object value) {
        Set<Long> issueIds = new TreeSet<>();
        byIssue(field).forEach((issueId, stored) -> {
            if (stored.contains(String.valueOf(value))) {
                issueIds.add(issueId);
            }
        });
        return issueIds;
    }

    public synchronized void removeValue(CustomField field, Long issueId, PersistenceFieldType type, Object value) {
        byIssue(field).getOrDefault(issueId, new ArrayList<>()).remove(String.valueOf(value));
    }

    private Map<Long, List<Object>> byIssue(CustomField field) {
        return values.computeIfAbsent(field.getId(), id -> new HashMap<>());
    }
}
