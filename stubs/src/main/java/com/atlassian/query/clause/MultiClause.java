// Not the real host: the shared part of the stand-in's AND / OR clauses.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

abstract class MultiClause implements Clause {
    private final List<Clause> clauses;

    MultiClause(List<Clause> clauses) {
        this.clauses = new ArrayList<>(clauses);
    }

    @Override
    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public String toString() {
        return clauses.stream().map(c -> c instanceof MultiClause && !getClass().equals(c.getClass())
                ? "(" + c + ")" : c.toString()).collect(Collectors.joining(" " + getName() + " "));
    }
}
