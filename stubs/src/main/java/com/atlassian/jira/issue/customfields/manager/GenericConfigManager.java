// Stand-in for the host's GenericConfigManager: configuration objects by data type and key, in memory.
package com.atlassian.jira.issue.customfields.manager;

import java.util.HashMap;
import java.util.Map;

public class GenericConfigManager {
    private final Map<String, Object> stored = new HashMap<>();

    public synchronized void update(String dataType, String key, Object value) {
        stored.put(dataType + "/" + key, value);
    }

    public synchronized Object retrieve(String dataType, String key) {
        return stored.get(dataType + "/" + key);
    }
}
