/*
 * Accumulates general error messages and per-field validation errors in two lists that JAXB
 * serializes as the errorMessages and errors elements; callers add entries, then check hasErrors
 * to decide whether anything was reported.
 */
package com.cyririx.jira.plugins.util;

import com.atlassian.jira.rest.api.util.ValidationError;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorCollection {

    @XmlElement
    private Collection<String> errorMessages;
    @XmlElement
    private Collection<ValidationError> errors;

    public ErrorCollection() {
        errorMessages = new ArrayList<>();
        errors = new ArrayList<>();
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public void addErrorMessage(String errorMessage) {
        errorMessages.add(errorMessage);
    }

    public Collection<ValidationError> getErrors() {
        return errors;
    }

    public void addError(ValidationError error) {
        errors.add(error);
    }

    /**
     * True when either list holds at least one entry, so a lone message or a lone validation error
     * both count.
     */
    public boolean hasErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }
}
