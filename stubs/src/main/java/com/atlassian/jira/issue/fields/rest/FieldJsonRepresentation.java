// Stand-in for the host's FieldJsonRepresentation: a field's value in an issue's REST JSON.
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.fields.rest.json.JsonData;

public class FieldJsonRepresentation {
    private final JsonData standardData;

    public FieldJsonRepresentation(JsonData standardData) {
        this.standardData = standardData;
    }

    public JsonData getStandardData() {
        return standardData;
    }
}
