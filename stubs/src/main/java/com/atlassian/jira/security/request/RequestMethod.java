// Stand-in for the host's RequestMethod: the HTTP methods a web action accepts.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET, POST
}
