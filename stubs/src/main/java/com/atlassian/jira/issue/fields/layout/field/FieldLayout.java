// Stand-in for the host's FieldLayout: a field configuration (its items say which fields are required).
package com.atlassian.jira.issue.fields.layout.field;

import java.util.List;

public interface FieldLayout {
    Long getId();

    String getName();

    List<FieldLayoutItem> getFieldLayoutItems();
}
