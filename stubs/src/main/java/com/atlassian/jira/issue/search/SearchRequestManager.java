// Stand-in for the host's SearchRequestManager: the saved filters held in memory (ids from 10000 on).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;
import java.util.TreeMap;

public class SearchRequestManager {
    private final Map<Long, SearchRequest> filters = new TreeMap<>();
    private long nextId = 10000;

    public synchronized SearchRequest create(SearchRequest request) {
        request.setId(nextId++);
        filters.put(request.getId(), request);
        return request;
    }

    /** The filter when the user may see it (owner, or shared with all logged-in users), else null. */
    public synchronized SearchRequest getSearchRequestById(ApplicationUser user, Long id) {
        SearchRequest request = id == null ? null : filters.get(id);
        boolean visible = request != null && user != null && (request.isSharedWithAll()
                || request.getOwner() != null && request.getOwner().getKey().equals(user.getKey()));
        return visible ? request : null;
    }

    /** Stand-in: the filter whatever the user. */
    public synchronized SearchRequest getSearchRequestById(Long id) {
        return id == null ? null : filters.get(id);
    }
}
