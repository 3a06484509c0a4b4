// Stand-in for the host's SearchProvider: runs a query through the SearchService and hands the matching
// issues' documents of the IssueIndexManager's index to a Lucene collector.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.web.bean.PagerFilter;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.BytesRef;

public class SearchProvider {
    private final SearchService searchService;
    private final IssueIndexManager issueIndexManager;

    public SearchProvider(SearchService searchService, IssueIndexManager issueIndexManager) {
        this.searchService = searchService;
        this.issueIndexManager = issueIndexManager;
    }

    public void search(SearchQuery searchQuery, Collector collector) throws SearchException {
        List<BytesRef> ids = find(searchQuery).getResults().stream()
                .map(Issue::getId).map(id -> new BytesRef(String.valueOf(id))).collect(Collectors.toList());
        try {
            // Each search rebuilds the whole index through getIssueSearcher and matches documents
            // only by issue_id. Jira's provider instead runs the query itself against its index.
            issueIndexManager.getIssueSearcher().search(new TermInSetQuery("issue_id", ids), collector);
        } catch (IOException e) {
            throw new SearchException(e.getMessage());
        }
    }

    public long getHitCount(SearchQuery searchQuery) throws SearchException {
        return find(searchQuery).getTotal();
    }

    private SearchResults find(SearchQuery searchQuery) throws SearchException {
        return searchService.search(searchQuery.getUser(), searchQuery.getQuery(), PagerFilter.getUnlimitedFilter());
    }
}
