// Stand-in for the host's JQL Query: a where-clause tree (null for all issues) and an ORDER BY.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;
import java.util.List;

public class Query {
    private final Clause whereClause;
    private final OrderBy orderByClause;
    private final String queryString;

    public Query(Clause whereClause, OrderBy orderByClause, String queryString) {
        this.whereClause = whereClause;
        this.orderByClause = orderByClause == null ? new OrderBy(List.of()) : orderByClause;
        this.queryString = queryString;
    }

    public Clause getWhereClause() {
        return whereClause;
    }

    public OrderBy getOrderByClause() {
        return orderByClause;
    }

    /** The JQL text it was parsed from, else the JQL it prints as. */
    public String getQueryString() {
        return queryString != null ? queryString : toString();
    }

    @Override
    public String toString() {
        String where = whereClause == null ? "" : whereClause.toString();
        String order = orderByClause.toString();
        return where.isEmpty() || order.isEmpty() ? where + order : where + " " + order;
    }
}
