// Stand-in for the host's CustomField: a custom field held by the stand-in CustomFieldManager.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.search.ClauseNames;

public class CustomField implements OrderableField {
    private final Long id;
    private final String name;
    private final String description;
    private final CustomFieldType<?, ?> customFieldType;
    private final CustomFieldSearcher customFieldSearcher;

    public CustomField(Long id, String name, String description, CustomFieldType<?, ?> customFieldType,
                       CustomFieldSearcher customFieldSearcher) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.customFieldType = customFieldType;
        this.customFieldSearcher = customFieldSearcher;
    }

    /** "customfield_<id>". */
    public String getId() {
        return "customfield_" + id;
    }

    public Long getIdAsLong() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFieldName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public CustomFieldType getCustomFieldType() {
        return customFieldType;
    }

    public CustomFieldSearcher getCustomFieldSearcher() {
        return customFieldSearcher;
    }

    /** The JQL name is cf[<id>]. */
    public ClauseNames getClauseNames() {
        return new ClauseNames("cf[" + id + "]");
    }

    /** Each field has one configuration in the stand-in host, whatever the context. */
    public FieldConfig getRelevantConfig(IssueContext issueContext) {
        return new FieldConfig(id, "Default Configuration for " + name, this);
    }

    public Object getValue(Issue issue) {
        return issue.getCustomFieldValue(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
