// Stand-in for the host's FieldTypeInfo: the values a field allows, for the REST edit metadata.
package com.atlassian.jira.issue.fields.rest;

import java.util.Collection;

public class FieldTypeInfo {
    private final Collection<?> allowedValues;
    private final String autoCompleteUrl;

    public FieldTypeInfo(Collection<?> allowedValues, String autoCompleteUrl) {
        this.allowedValues = allowedValues;
        this.autoCompleteUrl = autoCompleteUrl;
    }
}
