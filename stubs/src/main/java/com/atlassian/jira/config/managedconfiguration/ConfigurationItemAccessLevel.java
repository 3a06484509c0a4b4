// Stand-in for the host's access level of a managed configuration item.
package com.atlassian.jira.config.managedconfiguration;

public enum ConfigurationItemAccessLevel {
    ADMIN, LOCKED
}
