// Stand-in for the host's FieldScreen: a screen made of tabs.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreen {
    String getName();

    void setName(String name);

    void setDescription(String description);

    FieldScreenTab addTab(String tabName);

    List<FieldScreenTab> getTabs();

    void store();
}
