// Stand-in for the host's TerminalClause: field, operator and operand values (EMPTY is no value).
package com.atlassian.query.clause;

import com.atlassian.query.operator.Operator;
import java.util.List;

public interface TerminalClause extends Clause {
    Operator getOperator();

    /** The operand's values: Strings, Longs or Dates; none for EMPTY. */
    List<Object> getValues();
}
