// Stand-in for the host's JsonData: a value to be written as JSON.
package com.atlassian.jira.issue.fields.rest.json;

public class JsonData {
    private final Object data;

    public JsonData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
