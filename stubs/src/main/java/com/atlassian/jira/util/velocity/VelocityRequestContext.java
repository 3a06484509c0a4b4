// Stand-in for the host's VelocityRequestContext: the base URL pages link to.
package com.atlassian.jira.util.velocity;

public class VelocityRequestContext {
    private final String canonicalBaseUrl;

    public VelocityRequestContext(String canonicalBaseUrl) {
        this.canonicalBaseUrl = canonicalBaseUrl;
    }

    public String getCanonicalBaseUrl() {
        return canonicalBaseUrl;
    }
}
