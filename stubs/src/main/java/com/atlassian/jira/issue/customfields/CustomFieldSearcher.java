// Stand-in for the host's custom field searcher: the searcher module a custom field is searched with; the host
// indexes the field's values through the indexers it gives for the field.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import java.util.List;

public interface CustomFieldSearcher {
    List<FieldIndexer> getRelatedIndexers(CustomField field);
}
