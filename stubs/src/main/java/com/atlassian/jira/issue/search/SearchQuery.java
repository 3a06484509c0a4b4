// Stand-in for the host's SearchQuery: a query run as a user.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public class SearchQuery {
    private final Query query;
    private final ApplicationUser user;

    private SearchQuery(Query query, ApplicationUser user) {
        this.query = query;
        this.user = user;
    }

    public static SearchQuery create(Query query, ApplicationUser user) {
        return new SearchQuery(query, user);
    }

    public Query getQuery() {
        return query;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
