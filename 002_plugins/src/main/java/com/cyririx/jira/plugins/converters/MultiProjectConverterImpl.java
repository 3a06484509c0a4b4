/*
 * Turns the text forms used by the multi-project field into projects. An id string is first
 * checked for blank or the "-1" placeholder, then parsed to a Long and looked up through the
 * ProjectManager. Parse failures and lookup exceptions are logged and rethrown as
 * FieldValidationException carrying the bad value. The getProjectObject and getProject paths
 * differ only in how they detect empty text, whether a null Long id is checked, and their
 * messages. List input is split on commas, while a backslash-escaped comma stays inside a single
 * item.
 */
package com.cyririx.jira.plugins.converters;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MultiProjectConverterImpl implements MultiProjectConverter {

    private static final Logger logger = Logger.getLogger(MultiProjectConverterImpl.class);
    /**
     * The ProjectManager.
     */
    private final ProjectManager projectManager;

    /**
     * Stands in for an escaped "\," before splitting and is turned back into a plain comma in each
     * item afterwards; input that already contains this text also comes out as a comma.
     */
    private static final String COMMA_REPLACEMENT = "&#44;";

	/**
	 * Constructs the @MultiProjectConverterImpl.
	 *
	 * @param projectManager   the Project manager.
	 */
	public MultiProjectConverterImpl(final ProjectManager projectManager) {
	    this.projectManager = projectManager;

	}

    /**
     * Returns the option id as a string, or "-1" when there is no option.
     */
    public Object getString(final Option option) {
        if (option == null) {
            // "-1" is the same placeholder that getProjectObject(String) and getProject(String)
            // read as no project.
            return "-1";
        } else {
            return option.getOptionId().toString();
        }
    }

    /**
     * This overload is not declared in the interface, and a null id gives null rather than an
     * error. Only an exception thrown by getProjectObj becomes a validation error; whatever it
     * returns is passed on as is.
     */
    public Project getProjectObject(Long projectId) throws FieldValidationException {
        if (projectId == null) {
        	return null;
        } else {
            try {
                return projectManager.getProjectObj(projectId);
            } catch (Exception e) {
                logger.error(e, e);
                throw new FieldValidationException("Invalid Project Id '" + projectId + "'");
            }
        }
    }

    /**
     * Looks up the project for the given id string; blank or "-1" gives null.
     */
    public Project getProjectObject(final String stringValue) throws FieldValidationException {
        // Blank covers null, empty and whitespace-only text; together with "-1" these mean no
        // project and raise no error.
        if ((StringUtils.isBlank(stringValue)) || ("-1".equals(stringValue))) {
            return null;
        } else {
        	try {
                // Long.valueOf accepts a sign, so "-5" parses and goes on to the lookup, while
                // "12a" or "1.0" fail here.
                return getProjectObject(Long.valueOf(stringValue));
            } catch (NumberFormatException e) {
                logger.error(e, e);
                throw new FieldValidationException("Project Id '" + stringValue + "' is not a number.");
            }
        }
    }

    /**
     * Looks up the project for the given id.
     */
    public Project getProject(Long projectId) throws FieldValidationException {
        // Unlike the other Long overload, the id goes to getProjectObj as given, including null;
        // any exception it raises becomes a FieldValidationException.
        try {
            return projectManager.getProjectObj(projectId);
        } catch (Exception e) {
            logger.error(e, e);
            throw new FieldValidationException("Invalid Project Id '" + projectId + "'");
        }
    }


    /**
     * Looks up the project for the given id string; unset or "-1" gives null.
     */
    public Project getProject(final String stringValue) throws FieldValidationException {
        // Emptiness is decided by TextUtils.stringSet rather than StringUtils.isBlank; unset text
        // and "-1" give null without a lookup.
        if (!TextUtils.stringSet(stringValue) || "-1".equals(stringValue)) {
            return null;
        } else {
            try {
                return getProject(Long.valueOf(stringValue));
            } catch (NumberFormatException e) {
                logger.error(e, e);
                throw new FieldValidationException("Project Id is not a number '" + stringValue + "'");
            }
        }
    }


    /**
     * Returns null for null input. Otherwise it returns a list, possibly empty, of trimmed items
     * in input order with duplicates kept; a whitespace-only item becomes an empty string.
     */
    public Collection<String> extractProjectStringsFromString(String projectsString) {
    	logger.debug("@@ extractProjectStringsFromString using string [" + projectsString + "]");
        Collection<String> valuesToAdd = null;
        logger.debug("Replacing \\, with " + COMMA_REPLACEMENT);
    	// Example: "A\,B, 10,,7" becomes "A&#44;B, 10,,7" and splits into "A&#44;B", " 10" and
    	// "7", because adjacent commas yield no empty item. It ends as "A,B", "10" and "7".
    	String[] projectIDArray = StringUtils.split(StringUtils.replace(projectsString, "\\,", COMMA_REPLACEMENT), ",");
    	if (projectIDArray != null) {
    		valuesToAdd = new ArrayList<String>();
            for (String projectId : projectIDArray) {

                logger.debug("values to be added with string [" + projectId + "]");
                // The placeholder is restored before trimming, so spaces beside an escaped comma
                // inside an item are kept while spaces at the item's ends are dropped.
                String newValue = StringUtils.replace(projectId, COMMA_REPLACEMENT, ",").trim();
                logger.debug("Adding [" + newValue + "]");
                valuesToAdd.add(newValue);
            }
    	}
    	logger.debug("Exiting from extractProjectStringsFromString");
        return valuesToAdd;
    }

}
