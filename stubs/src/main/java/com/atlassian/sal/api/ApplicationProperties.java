// Stand-in for SAL's ApplicationProperties: the host's one source of its base URL, http://localhost:<port>/jira.
package com.atlassian.sal.api;

public class ApplicationProperties {
    private static int port = 2990;

    /** The host hands on the port it listens on. */
    public static void setPort(int listeningPort) {
        port = listeningPort;
    }

    public String getBaseUrl(UrlMode urlMode) {
        return "http://localhost:" + port + "/jira";
    }

    public String getBaseUrl() {
        return getBaseUrl(UrlMode.CANONICAL);
    }
}
