// Stand-in for the host's FieldIndexer: writes one field's values of an issue into the issue's Lucene document.
package com.atlassian.jira.issue.index.indexers;

import com.atlassian.jira.issue.Issue;
import org.apache.lucene.document.Document;

public interface FieldIndexer {
    String getDocumentFieldId();

    void addIndex(Document doc, Issue issue);
}
