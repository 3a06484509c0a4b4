// Stand-in for the host's CustomFieldParams: the values submitted for a custom field, by key (null: the value itself).
package com.atlassian.jira.issue.customfields.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CustomFieldParams {
    private final Map<String, Collection<Object>> params = new HashMap<>();

    public CustomFieldParams(Map<String, ? extends Collection<?>> submitted) {
        submitted.forEach((key, values) -> params.put(key, new ArrayList<>(values)));
    }

    public Collection<Object> getValuesForNullKey() {
        return params.getOrDefault(null, new ArrayList<>());
    }
}
