// Stand-in for the host's ManagedConfigurationItemService: the managed state of each custom field, in memory
// (a field never changed reads as not managed, admin level).
package com.atlassian.jira.config.managedconfiguration;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.HashMap;
import java.util.Map;

public class ManagedConfigurationItemService {
    private final Map<String, ManagedConfigurationItem> items = new HashMap<>();

    public synchronized ManagedConfigurationItem getManagedCustomField(CustomField customField) {
        return items.getOrDefault(customField.getId(),
                new ManagedConfigurationItem(customField.getId(), false, ConfigurationItemAccessLevel.ADMIN, null));
    }

    public synchronized ManagedConfigurationItem updateManagedConfigurationItem(ManagedConfigurationItem item) {
        items.put(item.getItemId(), item);
        return item;
    }

    public synchronized boolean removeManagedConfigurationItem(ManagedConfigurationItem item) {
        return items.remove(item.getItemId()) != null;
    }
}
