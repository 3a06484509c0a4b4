// Stand-in for the host's CustomField: a custom field held by the stand-in CustomFieldManager.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.search.ClauseNames;
import java.util.ArrayList;
import java.util.List;

public class CustomField implements OrderableField {
    private final Long id;
    private final String name;
    private final String description;
    private final CustomFieldType<?, ?> customFieldType;
    private final CustomFieldSearcher customFieldSearcher;
    private final List<IssueType> associatedIssueTypes;

    public CustomField(Long id, String name, String description, CustomFieldType<?, ?> customFieldType,
                       CustomFieldSearcher customFieldSearcher) {
        this(id, name, description, customFieldType, customFieldSearcher, List.of());
    }

    /** Stand-in: a field for the given issue types only (none: every issue type). */
    public CustomField(Long id, String name, String description, CustomFieldType<?, ?> customFieldType,
                       CustomFieldSearcher customFieldSearcher, List<IssueType> associatedIssueTypes) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.customFieldType = customFieldType;
        this.customFieldSearcher = customFieldSearcher;
        this.associatedIssueTypes = new ArrayList<>(associatedIssueTypes);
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

    /** The issue types the field is for; empty when it is for all. */
    public List<IssueType> getAssociatedIssueTypes() {
        return new ArrayList<>(associatedIssueTypes);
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
