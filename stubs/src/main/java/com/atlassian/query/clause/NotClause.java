// Stand-in for the host's NotClause: the sub-clause does not hold.
package com.atlassian.query.clause;

import java.util.List;

public class NotClause implements Clause {
    private final Clause subClause;

    public NotClause(Clause subClause) {
        this.subClause = subClause;
    }

    public Clause getSubClause() {
        return subClause;
    }

    @Override
    public String getName() {
        return "NOT";
    }

    @Override
    public List<Clause> getClauses() {
        return List.of(subClause);
    }

    @Override
    public String toString() {
        return "NOT " + (subClause instanceof TerminalClause ? subClause : "(" + subClause + ")");
    }
}
