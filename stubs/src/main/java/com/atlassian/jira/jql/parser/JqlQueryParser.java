// Stand-in for the host's JqlQueryParser: reads JQL text (field op value, AND, OR, NOT, parentheses,
// IN lists, IS [NOT] EMPTY, ORDER BY) into a Query. Checks the syntax only, not the field names.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import java.util.ArrayList;
import java.util.List;

public class JqlQueryParser {
    private static final String SYMBOLS = "()=,!<>~";

    public Query parseQuery(String jql) throws JqlParseException {
        if (jql == null) {
            throw new JqlParseException("No JQL given.");
        }
        return new Parser(tokenize(jql)).query(jql);
    }

    /** A token: its text and whether it was quoted (so it is never a keyword). */
    private record Token(String text, boolean quoted) {
        boolean is(String word) {
            return !quoted && text.equalsIgnoreCase(word);
        }
    }

    private static List<Token> tokenize(String jql) throws JqlParseException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < jql.length()) {
            char c = jql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder text = new StringBuilder();
                int j = i + 1;
                while (j < jql.length() && jql.charAt(j) != c) {
                    if (jql.charAt(j) == '\\' && j + 1 < jql.length()) {
                        j++;
                    }
                    text.append(jql.charAt(j++));
                }
                if (j >= jql.length()) {
                    throw new JqlParseException("Error in the JQL Query: the quoted string starting at character "
                            + i + " is not closed.");
                }
                tokens.add(new Token(text.toString(), true));
                i = j + 1;
            } else if (SYMBOLS.indexOf(c) >= 0) {
                boolean two = i + 1 < jql.length() && jql.charAt(i + 1) == '=' && "!<>".indexOf(c) >= 0
                        || c == '!' && i + 1 < jql.length() && jql.charAt(i + 1) == '~';
                tokens.add(new Token(jql.substring(i, two ? i + 2 : i + 1), false));
                i += two ? 2 : 1;
            } else {
                int j = i;
                while (j < jql.length() && !Character.isWhitespace(jql.charAt(j)) && SYMBOLS.indexOf(jql.charAt(j)) < 0
                        && jql.charAt(j) != '"' && jql.charAt(j) != '\'') {
                    j++;
                }
                tokens.add(new Token(jql.substring(i, j), false));
                i = j;
            }
        }
        return tokens;
    }

    private static final class Parser {
        private final List<Token> tokens;
        private int pos;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        Query query(String jql) throws JqlParseException {
            Clause where = atEnd() || peek().is("order") ? null : or();
            List<SearchSort> sorts = new ArrayList<>();
            if (!atEnd() && peek().is("order")) {
                next();
                expect("by");
                do {
                    String field = word("a field name");
                    SortOrder order = null;
                    if (!atEnd() && (peek().is("asc") || peek().is("desc"))) {
                        order = SortOrder.valueOf(next().text().toUpperCase());
                    }
                    sorts.add(new SearchSort(field, order));
                } while (accept(","));
            }
            if (!atEnd()) {
                throw error("Expecting AND, OR or ORDER BY but got '" + peek().text() + "'");
            }
            return new Query(where, new OrderBy(sorts), jql);
        }

        private Clause or() throws JqlParseException {
            List<Clause> clauses = new ArrayList<>(List.of(and()));
            while (!atEnd() && peek().is("or")) {
                next();
                clauses.add(and());
            }
            return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
        }

        private Clause and() throws JqlParseException {
            List<Clause> clauses = new ArrayList<>(List.of(not()));
            while (!atEnd() && peek().is("and")) {
                next();
                clauses.add(not());
            }
            return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
        }

        private Clause not() throws JqlParseException {
            if (!atEnd() && (peek().is("not") || peek().is("!"))) {
                next();
                return new NotClause(not());
            }
            if (accept("(")) {
                Clause clause = or();
                expect(")");
                return clause;
            }
            return terminal();
        }

        /**
         * Values are only plain words or quoted strings. For assignee = currentUser(), the clause
         * ends at currentUser and the following '(' fails in query(). Jira reads such a call as a
         * function operand.
         */
        private Clause terminal() throws JqlParseException {
            String field = word("a field name");
            Operator operator = operator();
            if (operator == Operator.IS || operator == Operator.IS_NOT) {
                if (atEnd() || !(peek().is("empty") || peek().is("null"))) {
                    throw error("Expecting EMPTY after '" + operator.getDisplayString() + "'");
                }
                next();
                return new TerminalClauseImpl(field, operator, List.of());
            }
            // EMPTY or NULL after != gives IS NOT. After any other operator it gives IS, so status
            // NOT IN EMPTY becomes IS. Jira's parser keeps the written operator with an EMPTY
            // operand.
            if (!atEnd() && (peek().is("empty") || peek().is("null"))) {
                next();
                return new TerminalClauseImpl(field, operator == Operator.NOT_EQUALS ? Operator.IS_NOT : Operator.IS,
                        List.of());
            }
            List<Object> values = new ArrayList<>();
            if (operator == Operator.IN || operator == Operator.NOT_IN) {
                expect("(");
                do {
                    values.add(word("a value"));
                } while (accept(","));
                expect(")");
            } else {
                values.add(word("a value"));
            }
            return new TerminalClauseImpl(field, operator, values);
        }

        private Operator operator() throws JqlParseException {
            Token token = atEnd() ? null : next();
            if (token != null && !token.quoted()) {
                for (Operator operator : Operator.values()) {
                    if (operator.getDisplayString().equals(token.text()) && operator.ordinal() < Operator.IN.ordinal()) {
                        return operator;
                    }
                }
                if (token.is("in")) {
                    return Operator.IN;
                }
                if (token.is("not") && !atEnd() && peek().is("in")) {
                    next();
                    return Operator.NOT_IN;
                }
                if (token.is("is")) {
                    if (!atEnd() && peek().is("not")) {
                        next();
                        return Operator.IS_NOT;
                    }
                    return Operator.IS;
                }
            }
            throw error("Expecting an operator but got " + (token == null ? "the end of the query" : "'" + token.text() + "'"));
        }

        private String word(String what) throws JqlParseException {
            Token token = atEnd() ? null : next();
            if (token == null || !token.quoted() && (SYMBOLS.contains(token.text().substring(0, 1))
                    || TerminalClauseImpl.RESERVED.contains(token.text().toLowerCase()))) {
                throw error("Expecting " + what + " but got "
                        + (token == null ? "the end of the query" : "'" + token.text() + "'"));
            }
            return token.text();
        }

        private boolean accept(String symbol) {
            if (!atEnd() && peek().is(symbol)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String symbol) throws JqlParseException {
            if (!accept(symbol)) {
                throw error("Expecting '" + symbol + "' but got "
                        + (atEnd() ? "the end of the query" : "'" + peek().text() + "'"));
            }
        }

        private Token peek() {
            return tokens.get(pos);
        }

        private Token next() {
            return tokens.get(pos++);
        }

        private boolean atEnd() {
            return pos >= tokens.size();
        }

        private JqlParseException error(String message) {
            return new JqlParseException("Error in the JQL Query: " + message + ".");
        }
    }
}
