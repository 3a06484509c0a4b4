// Stand-in for the host's SearchRequest: a saved filter (id, name, description, owner, query).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public class SearchRequest {
    private Long id;
    private final String name;
    private final String description;
    private final ApplicationUser owner;
    private final Query query;
    private final boolean sharedWithAll;

    /** Stand-in: a filter; a shared one is visible to every logged-in user, else to its owner only. */
    public SearchRequest(Query query, ApplicationUser owner, String name, String description, boolean sharedWithAll) {
        this.query = query;
        this.owner = owner;
        this.name = name;
        this.description = description;
        this.sharedWithAll = sharedWithAll;
    }

    public Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ApplicationUser getOwner() {
        return owner;
    }

    public Query getQuery() {
        return query;
    }

    public boolean isSharedWithAll() {
        return sharedWithAll;
    }
}
