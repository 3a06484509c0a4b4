// Stand-in for the host's AndClause: all sub-clauses hold.
package com.atlassian.query.clause;

import java.util.List;

public class AndClause extends MultiClause {
    public AndClause(List<Clause> clauses) {
        super(clauses);
    }

    @Override
    public String getName() {
        return "AND";
    }
}
