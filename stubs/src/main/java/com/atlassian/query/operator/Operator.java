// Stand-in for the host's JQL Operator: the operators the stand-in JQL knows, with their JQL text.
package com.atlassian.query.operator;

public enum Operator {
    EQUALS("="), NOT_EQUALS("!="), GREATER_THAN(">"), GREATER_THAN_EQUALS(">="), LESS_THAN("<"),
    LESS_THAN_EQUALS("<="), LIKE("~"), NOT_LIKE("!~"), IN("IN"), NOT_IN("NOT IN"), IS("IS"), IS_NOT("IS NOT");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
