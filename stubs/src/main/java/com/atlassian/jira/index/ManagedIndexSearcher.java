// Stand-in for the host's ManagedIndexSearcher: a Lucene searcher over the stand-in's issue index.
package com.atlassian.jira.index;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class ManagedIndexSearcher extends IndexSearcher {
    public ManagedIndexSearcher(IndexReader reader) {
        super(reader);
    }
}
