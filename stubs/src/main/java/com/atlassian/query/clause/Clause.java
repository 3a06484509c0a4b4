// Stand-in for the host's JQL Clause: a node of the where-clause tree; toString() prints it as JQL.
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {
    String getName();

    List<Clause> getClauses();
}
