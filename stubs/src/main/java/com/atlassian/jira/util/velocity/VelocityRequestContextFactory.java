// Stand-in for the host's VelocityRequestContextFactory: the request context with the host's base URL.
package com.atlassian.jira.util.velocity;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

public class VelocityRequestContextFactory {
    private final ApplicationProperties applicationProperties;

    public VelocityRequestContextFactory(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public VelocityRequestContext getJiraVelocityRequestContext() {
        return new VelocityRequestContext(applicationProperties.getBaseUrl(UrlMode.CANONICAL));
    }
}
