// Stand-in for the host's FieldScreenTab: a named tab of a screen with the ids of its fields in order.
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;

public class FieldScreenTab {
    private final String name;
    private final List<String> fieldIds = new ArrayList<>();

    public FieldScreenTab(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addFieldScreenLayoutItem(String fieldId) {
        fieldIds.add(fieldId);
    }

    /** Stand-in: the ids of the fields on the tab. */
    public List<String> getFieldIds() {
        return new ArrayList<>(fieldIds);
    }
}
