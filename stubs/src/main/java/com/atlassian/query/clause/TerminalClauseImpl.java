// Stand-in for the host's TerminalClauseImpl: prints itself as JQL, quoting where needed.
package com.atlassian.query.clause;

import com.atlassian.query.operator.Operator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TerminalClauseImpl implements TerminalClause {
    /**
     * Only these words force quotes in this stub, while the host's JQL reserves many more words,
     * such as select and from.
     */
    public static final Set<String> RESERVED = Set.of("and", "or", "not", "in", "is", "empty", "null", "order", "by",
            "asc", "desc");
    private static final Pattern WORD = Pattern.compile("[A-Za-z0-9_.\\-/@]+|cf\\[\\d+\\]");

    private final String name;
    private final Operator operator;
    private final List<Object> values;

    public TerminalClauseImpl(String name, Operator operator, List<?> values) {
        this.name = name;
        this.operator = operator;
        this.values = new ArrayList<>(values);
    }

    public TerminalClauseImpl(String name, Operator operator, Object value) {
        this(name, operator, List.of(value));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public List<Object> getValues() {
        return values;
    }

    @Override
    public List<Clause> getClauses() {
        return List.of();
    }

    @Override
    public String toString() {
        String operand;
        if (values.isEmpty()) {
            operand = "EMPTY";
        } else if (operator == Operator.IN || operator == Operator.NOT_IN) {
            operand = values.stream().map(TerminalClauseImpl::quoteValue).collect(Collectors.joining(", ", "(", ")"));
        } else {
            operand = quoteValue(values.get(0));
        }
        return quoteName(name) + " " + operator.getDisplayString() + " " + operand;
    }

    public static String quoteName(String text) {
        return quote(text);
    }

    /** Dates print as "yyyy-MM-dd HH:mm" in the host's time zone. */
    public static String quoteValue(Object value) {
        if (value instanceof Date) {
            return "\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) value) + "\"";
        }
        return quote(String.valueOf(value));
    }

    private static String quote(String text) {
        if (WORD.matcher(text).matches() && !RESERVED.contains(text.toLowerCase())) {
            return text;
        }
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
