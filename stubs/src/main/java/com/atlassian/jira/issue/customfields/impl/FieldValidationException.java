// Stand-in for the host's FieldValidationException: a custom field value that cannot be taken.
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {
    public FieldValidationException(String message) {
        super(message);
    }
}
