// Stand-in for the host's SearchException: a search could not be run.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}
