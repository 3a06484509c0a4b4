// Stand-in for the host's FieldConfig: the configuration of a custom field (one per field in the stand-in).
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public class FieldConfig {
    private final Long id;
    private final String name;
    private final CustomField customField;

    public FieldConfig(Long id, String name, CustomField customField) {
        this.id = id;
        this.name = name;
        this.customField = customField;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CustomField getCustomField() {
        return customField;
    }
}
