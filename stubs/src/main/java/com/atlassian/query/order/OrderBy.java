// Stand-in for the host's OrderBy: the sorts of a JQL query, printed as its ORDER BY part.
package com.atlassian.query.order;

import com.atlassian.query.clause.TerminalClauseImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OrderBy {
    private final List<SearchSort> searchSorts;

    public OrderBy(List<SearchSort> searchSorts) {
        this.searchSorts = new ArrayList<>(searchSorts);
    }

    public List<SearchSort> getSearchSorts() {
        return searchSorts;
    }

    @Override
    public String toString() {
        return searchSorts.isEmpty() ? "" : "ORDER BY " + searchSorts.stream()
                .map(s -> TerminalClauseImpl.quoteName(s.getField()) + (s.getSortOrder() == null ? "" : " " + s.getSortOrder()))
                .collect(Collectors.joining(", "));
    }
}
