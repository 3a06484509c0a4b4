// Stand-in for the host's own ApplicationProperties: the one property the stand-in holds is jira.baseurl, the
// host's base URL.
package com.atlassian.jira.config.properties;

public class ApplicationProperties {
    private final com.atlassian.sal.api.ApplicationProperties salProperties;

    public ApplicationProperties(com.atlassian.sal.api.ApplicationProperties salProperties) {
        this.salProperties = salProperties;
    }

    public String getString(String key) {
        return "jira.baseurl".equals(key) ? salProperties.getBaseUrl() : null;
    }
}
