// Stand-in for the host's JsonType: the schema of a field in the REST JSON.
package com.atlassian.jira.issue.fields.rest.json;

public class JsonType {
    private final String type;
    private final String custom;
    private final Long customId;

    public JsonType(String type, String custom, Long customId) {
        this.type = type;
        this.custom = custom;
        this.customId = customId;
    }
}
