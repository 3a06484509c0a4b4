/*
 * Event that carries an archive request id and the issue search results it was built with, marked
 * for asynchronous dispatch. It only holds these two values, and its toString names the id for
 * logging.
 */
package com.cyririx.jira.plugins.ja;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.issue.search.SearchResults;

@AsynchronousPreferred // Dispatched asynchronously where async events are supported
public class AsyncArchiveEvent {
    private final int archiveId;
    private final SearchResults searchResults;

    public AsyncArchiveEvent(int archiveId, SearchResults searchResults) {
        this.archiveId = archiveId;
        this.searchResults = searchResults;
    }

    @Override
    public String toString()
    {
        return "AsyncArchiveEvent for archive ID: " + archiveId;
    }

    public int getArchiveId() {
        return archiveId;
    }

    public SearchResults getSearchResults() {
        return searchResults;
    }
}
