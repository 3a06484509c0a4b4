// Stand-in for SAL's ApplicationProperties: the host's one source of its base URL (system property baseurl).
package com.atlassian.sal.api;

public class ApplicationProperties {
    public String getBaseUrl(UrlMode urlMode) {
        return System.getProperty("baseurl", "http://localhost:2990/jira");
    }

    public String getBaseUrl() {
        return getBaseUrl(UrlMode.CANONICAL);
    }
}
