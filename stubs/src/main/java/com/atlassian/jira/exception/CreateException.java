// Stand-in for the host's CreateException: creating a host object failed.
package com.atlassian.jira.exception;

public class CreateException extends Exception {
    public CreateException(String message) {
        super(message);
    }
}
