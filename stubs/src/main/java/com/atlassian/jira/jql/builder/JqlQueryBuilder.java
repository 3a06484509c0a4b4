// Stand-in for the host's JqlQueryBuilder: one where-clause builder and one ORDER BY builder per query.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import java.util.List;

public class JqlQueryBuilder {
    private final JqlClauseBuilder where;
    private final JqlOrderByBuilder orderBy;

    private JqlQueryBuilder(Query query) {
        where = new JqlClauseBuilder(this, query == null ? null : query.getWhereClause());
        orderBy = new JqlOrderByBuilder(this, query == null ? List.of() : query.getOrderByClause().getSearchSorts());
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder(null);
    }

    /** Starts from the query's where clause and order. */
    public static JqlQueryBuilder newBuilder(Query query) {
        return new JqlQueryBuilder(query);
    }

    public JqlClauseBuilder where() {
        return where;
    }

    public JqlOrderByBuilder orderBy() {
        return orderBy;
    }

    public Query buildQuery() {
        return new Query(where.buildClause(), orderBy.buildOrderBy(), null);
    }
}
