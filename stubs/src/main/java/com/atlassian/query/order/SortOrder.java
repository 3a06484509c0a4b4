// Stand-in for the host's SortOrder of a JQL ORDER BY.
package com.atlassian.query.order;

public enum SortOrder {
    ASC, DESC
}
