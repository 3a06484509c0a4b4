// Stand-in for the host's JqlOrderByBuilder: the sorts of the query, in the order added.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import java.util.ArrayList;
import java.util.List;

public class JqlOrderByBuilder {
    private final JqlQueryBuilder parent;
    private final List<SearchSort> sorts;

    JqlOrderByBuilder(JqlQueryBuilder parent, List<SearchSort> sorts) {
        this.parent = parent;
        this.sorts = new ArrayList<>(sorts);
    }

    public JqlOrderByBuilder add(String field, SortOrder order) {
        sorts.add(new SearchSort(field, order));
        return this;
    }

    /** The field by id ("customfield_10001" sorts as cf[10001]); a primary sort goes first. */
    public JqlOrderByBuilder addSortForFieldName(String fieldName, SortOrder order, boolean makePrimary) {
        // Only customfield_ ids are rewritten. Any other id is sorted on as given, where Jira
        // looks up the field's JQL clause name.
        String name = fieldName.startsWith("customfield_") ? "cf[" + fieldName.substring(12) + "]" : fieldName;
        sorts.add(makePrimary ? 0 : sorts.size(), new SearchSort(name, order));
        return this;
    }

    public JqlOrderByBuilder createdDate(SortOrder order) {
        return add("created", order);
    }

    public JqlOrderByBuilder updatedDate(SortOrder order) {
        return add("updated", order);
    }

    public JqlOrderByBuilder dueDate(SortOrder order) {
        return add("duedate", order);
    }

    public JqlOrderByBuilder resolutionDate(SortOrder order) {
        return add("resolutiondate", order);
    }

    public Query buildQuery() {
        return parent.buildQuery();
    }

    OrderBy buildOrderBy() {
        return new OrderBy(sorts);
    }
}
