// Stand-in for the host's JiraBaseUrls: the REST base URL under the host's base URL.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

public class JiraBaseUrls {
    private final ApplicationProperties applicationProperties;

    public JiraBaseUrls(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public String restApi2BaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/rest/api/2/";
    }
}
