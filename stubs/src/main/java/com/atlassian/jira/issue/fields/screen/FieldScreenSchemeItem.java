// Stand-in for the host's FieldScreenSchemeItem: the screen a screen scheme uses (for every operation here).
package com.atlassian.jira.issue.fields.screen;

public interface FieldScreenSchemeItem {
    FieldScreen getFieldScreen();

    void setFieldScreen(FieldScreen fieldScreen);
}
