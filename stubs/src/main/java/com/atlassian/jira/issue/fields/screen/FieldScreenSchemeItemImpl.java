// Stand-in for the host's FieldScreenSchemeItemImpl.
package com.atlassian.jira.issue.fields.screen;

public class FieldScreenSchemeItemImpl implements FieldScreenSchemeItem {
    private FieldScreen fieldScreen;

    /**
     * Both managers are ignored, and the item has no issue operation, unlike the host's.
     */
    public FieldScreenSchemeItemImpl(FieldScreenSchemeManager fieldScreenSchemeManager,
                                     FieldScreenManager fieldScreenManager) {
    }

    public FieldScreen getFieldScreen() {
        return fieldScreen;
    }

    public void setFieldScreen(FieldScreen fieldScreen) {
        this.fieldScreen = fieldScreen;
    }
}
