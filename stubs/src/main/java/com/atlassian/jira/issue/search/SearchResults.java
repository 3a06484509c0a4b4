// Stand-in for the host's SearchResults: one page of the matching issues and the total count.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import java.util.List;

public class SearchResults {
    private final List<Issue> results;
    private final int start;
    private final int total;

    public SearchResults(List<Issue> results, int start, int total) {
        this.results = results;
        this.start = start;
        this.total = total;
    }

    public List<Issue> getResults() {
        return results;
    }

    public int getStart() {
        return start;
    }

    public int getTotal() {
        return total;
    }
}
