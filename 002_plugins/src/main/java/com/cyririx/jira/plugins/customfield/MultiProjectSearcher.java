/*
 * Gives Jira's search support the indexer for the linked-projects custom field, handing on the
 * field-visibility manager it is constructed with.
 */
package com.cyririx.jira.plugins.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collections;
import java.util.List;

/**
 * Searcher module of the linked-projects field: the field's values are indexed through MultiProjectIndexer.
 */
public class MultiProjectSearcher implements CustomFieldSearcher {

    private final FieldVisibilityManager fieldVisibilityManager;

    public MultiProjectSearcher(final FieldVisibilityManager fieldVisibilityManager) {
        this.fieldVisibilityManager = fieldVisibilityManager;
    }

    /**
     * Each call builds one new MultiProjectIndexer bound to the given field, in an immutable list
     * that holds only that indexer.
     */
    public List<FieldIndexer> getRelatedIndexers(final CustomField field) {
        return Collections.<FieldIndexer>singletonList(new MultiProjectIndexer(fieldVisibilityManager, field));
    }
}
