/*
 * Declares the conversions the multi-project field relies on: reading an option's id as text,
 * splitting a comma-separated project list into strings, and resolving an id string to a project.
 */
package com.cyririx.jira.plugins.converters;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface MultiProjectConverter {

    Object getString(Option option);

    Collection<String> extractProjectStringsFromString(String projectsString);

    Project getProjectObject(String stringValue) throws FieldValidationException;

    Project getProject(String stringValue) throws FieldValidationException;

}
