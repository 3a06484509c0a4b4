// Stand-in for the host's builder of a changed ManagedConfigurationItem.
package com.atlassian.jira.config.managedconfiguration;

public class ManagedConfigurationItemBuilder {
    private final String itemId;
    private boolean managed;
    private ConfigurationItemAccessLevel accessLevel;
    private String source;

    ManagedConfigurationItemBuilder(ManagedConfigurationItem item) {
        itemId = item.getItemId();
        managed = item.isManaged();
        accessLevel = item.getConfigurationItemAccessLevel();
        source = item.getSource();
    }

    public ManagedConfigurationItemBuilder setManaged(boolean managed) {
        this.managed = managed;
        return this;
    }

    public ManagedConfigurationItemBuilder setConfigurationItemAccessLevel(ConfigurationItemAccessLevel accessLevel) {
        this.accessLevel = accessLevel;
        return this;
    }

    public ManagedConfigurationItemBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    public ManagedConfigurationItem build() {
        return new ManagedConfigurationItem(itemId, managed, accessLevel, source);
    }
}
