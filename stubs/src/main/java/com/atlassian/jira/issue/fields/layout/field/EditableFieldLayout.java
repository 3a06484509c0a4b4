// Stand-in for the host's EditableFieldLayout: a field configuration being made or changed.
package com.atlassian.jira.issue.fields.layout.field;

public interface EditableFieldLayout extends FieldLayout {
    void setName(String name);

    void setDescription(String description);
}
