// Stand-in for the host's ManagedConfigurationItem: whether a custom field is managed (locked) and by what.
package com.atlassian.jira.config.managedconfiguration;

public class ManagedConfigurationItem {
    private final String itemId;
    private final boolean managed;
    private final ConfigurationItemAccessLevel accessLevel;
    private final String source;

    public ManagedConfigurationItem(String itemId, boolean managed, ConfigurationItemAccessLevel accessLevel, String source) {
        this.itemId = itemId;
        this.managed = managed;
        this.accessLevel = accessLevel;
        this.source = source;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isManaged() {
        return managed;
    }

    public ConfigurationItemAccessLevel getConfigurationItemAccessLevel() {
        return accessLevel;
    }

    public String getSource() {
        return source;
    }

    public ManagedConfigurationItemBuilder newBuilder() {
        return new ManagedConfigurationItemBuilder(this);
    }
}
