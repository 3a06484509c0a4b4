// Stand-in for the host's JqlParseException: the JQL text is not valid.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
    public JqlParseException(String message) {
        super(message);
    }
}
