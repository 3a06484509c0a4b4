// Stand-in for the host's ConditionBuilder: the operator and operand of one field's clause.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.operator.Operator;
import java.util.Collection;

public class ConditionBuilder {
    private final JqlClauseBuilder builder;
    private final String field;

    ConditionBuilder(JqlClauseBuilder builder, String field) {
        this.builder = builder;
        this.field = field;
    }

    public JqlClauseBuilder eq(String value) {
        return builder.addCondition(field, Operator.EQUALS, value);
    }

    public JqlClauseBuilder eq(Long value) {
        return builder.addCondition(field, Operator.EQUALS, value);
    }

    public JqlClauseBuilder notEq(String value) {
        return builder.addCondition(field, Operator.NOT_EQUALS, value);
    }

    public JqlClauseBuilder in(String... values) {
        return builder.addCondition(field, Operator.IN, (Object[]) values);
    }

    public JqlClauseBuilder inStrings(Collection<String> values) {
        return builder.addCondition(field, Operator.IN, values.toArray());
    }

    public JqlClauseBuilder inNumbers(Collection<? extends Number> values) {
        return builder.addCondition(field, Operator.IN, values.toArray());
    }

    /**
     * The clause gets an empty value list and no operand, where Jira's builder gives it the EMPTY
     * operand. The same holds for isNotEmpty.
     */
    public JqlClauseBuilder isEmpty() {
        return builder.addCondition(field, Operator.IS);
    }

    public JqlClauseBuilder isNotEmpty() {
        return builder.addCondition(field, Operator.IS_NOT);
    }
}
