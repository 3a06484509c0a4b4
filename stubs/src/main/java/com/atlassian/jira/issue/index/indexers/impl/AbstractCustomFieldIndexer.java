// Stand-in for the host's base class of custom field indexers: the host adds a field's values to an issue's
// Lucene document through addIndex, under the field's id.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;
import org.apache.lucene.document.Document;

public abstract class AbstractCustomFieldIndexer implements FieldIndexer {
    private final CustomField customField;

    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        this.customField = customField;
    }

    public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);

    public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);

    public String getDocumentFieldId() {
        return customField.getId();
    }

    /** Every field is visible in the stand-in host, so its values are indexed searchable. */
    public void addIndex(Document doc, Issue issue) {
        addDocumentFieldsSearchable(doc, issue);
    }
}
