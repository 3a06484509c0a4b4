// Stand-in for the host's JqlClauseBuilder: appends clauses joined by AND (the default) or OR, with NOT
// and sub-expressions; AND binds tighter than OR.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operator.Operator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

public class JqlClauseBuilder {
    private final JqlQueryBuilder parent;
    private final Deque<Level> levels = new ArrayDeque<>();

    /** The OR-groups of AND-ed clauses of one (sub-)expression. */
    private static class Level {
        final List<List<Clause>> groups = new ArrayList<>(List.of(new ArrayList<>()));
        boolean negated;
        boolean pendingNot;
    }

    JqlClauseBuilder(JqlQueryBuilder parent, Clause initial) {
        this.parent = parent;
        levels.push(new Level());
        if (initial != null) {
            addClause(initial);
        }
    }

    public JqlClauseBuilder and() {
        return this;
    }

    public JqlClauseBuilder or() {
        List<List<Clause>> groups = levels.peek().groups;
        if (!groups.get(groups.size() - 1).isEmpty()) {
            groups.add(new ArrayList<>());
        }
        return this;
    }

    public JqlClauseBuilder not() {
        levels.peek().pendingNot = !levels.peek().pendingNot;
        return this;
    }

    public JqlClauseBuilder sub() {
        Level level = new Level();
        level.negated = levels.peek().pendingNot;
        levels.peek().pendingNot = false;
        levels.push(level);
        return this;
    }

    public JqlClauseBuilder endsub() {
        Level level = levels.pop();
        Clause clause = build(level);
        if (clause != null) {
            addClause(level.negated ? new NotClause(clause) : clause);
        }
        return this;
    }

    public JqlClauseBuilder addClause(Clause clause) {
        Level level = levels.peek();
        if (level.pendingNot) {
            clause = new NotClause(clause);
            level.pendingNot = false;
        }
        level.groups.get(level.groups.size() - 1).add(clause);
        return this;
    }

    /**
     * Values go into the clause as given, so a Date stays a Date and a Long stays a Long. Jira's
     * builder instead wraps them in its operand objects.
     */
    public JqlClauseBuilder addCondition(String field, Operator operator, Object... values) {
        return addClause(new TerminalClauseImpl(field, operator, Arrays.asList(values)));
    }

    public JqlClauseBuilder addDateCondition(String field, Operator operator, Date date) {
        return addCondition(field, operator, date);
    }

    /** field >= start AND field <= end; a null bound is left out. */
    public JqlClauseBuilder addDateRangeCondition(String field, Object start, Object end) {
        List<Clause> range = new ArrayList<>();
        if (start != null) {
            range.add(new TerminalClauseImpl(field, Operator.GREATER_THAN_EQUALS, start));
        }
        if (end != null) {
            range.add(new TerminalClauseImpl(field, Operator.LESS_THAN_EQUALS, end));
        }
        return range.isEmpty() ? this : addClause(range.size() == 1 ? range.get(0) : new AndClause(range));
    }

    public JqlClauseBuilder createdBetween(Date start, Date end) {
        return addDateRangeCondition("created", start, end);
    }

    public JqlClauseBuilder createdBetween(String start, String end) {
        return addDateRangeCondition("created", start, end);
    }

    public JqlClauseBuilder updatedBetween(Date start, Date end) {
        return addDateRangeCondition("updated", start, end);
    }

    public JqlClauseBuilder dueBetween(Date start, Date end) {
        return addDateRangeCondition("duedate", start, end);
    }

    public JqlClauseBuilder resolutionDateBetween(Date start, Date end) {
        return addDateRangeCondition("resolutiondate", start, end);
    }

    public JqlClauseBuilder project(Long... ids) {
        return values("project", Arrays.asList(ids));
    }

    public JqlClauseBuilder project(String... keys) {
        return values("project", Arrays.asList(keys));
    }

    public ConditionBuilder project() {
        return field("project");
    }

    public JqlClauseBuilder issueType(String... names) {
        return values("issuetype", Arrays.asList(names));
    }

    public ConditionBuilder issueType() {
        return field("issuetype");
    }

    public JqlClauseBuilder status(String... names) {
        return values("status", Arrays.asList(names));
    }

    public ConditionBuilder status() {
        return field("status");
    }

    public ConditionBuilder issue() {
        return field("issuekey");
    }

    public ConditionBuilder customField(Long id) {
        return field("cf[" + id + "]");
    }

    public ConditionBuilder field(String name) {
        return new ConditionBuilder(this, name);
    }

    public Query buildQuery() {
        return parent.buildQuery();
    }

    private JqlClauseBuilder values(String field, List<?> values) {
        return addCondition(field, values.size() == 1 ? Operator.EQUALS : Operator.IN, values.toArray());
    }

    /** The where clause built so far (open sub-expressions left out), or null when empty. */
    Clause buildClause() {
        return build(levels.peekLast());
    }

    private static Clause build(Level level) {
        List<Clause> ors = level.groups.stream().filter(g -> !g.isEmpty())
                .map(g -> g.size() == 1 ? g.get(0) : new AndClause(g)).collect(Collectors.toList());
        return ors.isEmpty() ? null : ors.size() == 1 ? ors.get(0) : new OrClause(ors);
    }
}
