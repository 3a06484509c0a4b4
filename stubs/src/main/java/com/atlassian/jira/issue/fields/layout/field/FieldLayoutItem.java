// Stand-in for the host's FieldLayoutItem: a field's place in a field configuration (required or not).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldLayoutItem {
    OrderableField getOrderableField();

    boolean isRequired();
}
