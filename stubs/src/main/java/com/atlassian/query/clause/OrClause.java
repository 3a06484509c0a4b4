// Stand-in for the host's OrClause: one of the sub-clauses holds.
package com.atlassian.query.clause;

import java.util.List;

public class OrClause extends MultiClause {
    public OrClause(List<Clause> clauses) {
        super(clauses);
    }

    @Override
    public String getName() {
        return "OR";
    }
}
