// Stand-in for the host's JsonTypeBuilder.
package com.atlassian.jira.issue.fields.rest.json;

public final class JsonTypeBuilder {
    private JsonTypeBuilder() {
    }

    public static JsonType custom(String type, String custom, Long customId) {
        return new JsonType(type, custom, customId);
    }
}
