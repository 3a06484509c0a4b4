// Stand-in for the host's ErrorCollection: the errors found, by field.
package com.atlassian.jira.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorCollection {
    public enum Reason {
        VALIDATION_FAILED, NOT_FOUND
    }

    private final Map<String, String> errors = new LinkedHashMap<>();

    /**
     * The reason is ignored here; Jira's ErrorCollection also records it.
     */
    public void addError(String field, String message, Reason reason) {
        errors.put(field, message);
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    @Override
    public String toString() {
        return errors.toString();
    }
}
