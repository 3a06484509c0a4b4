// Stand-in for the host's FieldScreenImpl: store() keeps it in the FieldScreenManager.
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;

public class FieldScreenImpl implements FieldScreen {
    private final FieldScreenManager fieldScreenManager;
    private final List<FieldScreenTab> tabs = new ArrayList<>();
    Long id;
    private String name;
    private String description;

    public FieldScreenImpl(FieldScreenManager fieldScreenManager) {
        this.fieldScreenManager = fieldScreenManager;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FieldScreenTab addTab(String tabName) {
        FieldScreenTab tab = new FieldScreenTab(tabName);
        tabs.add(tab);
        return tab;
    }

    public List<FieldScreenTab> getTabs() {
        return new ArrayList<>(tabs);
    }

    /**
     * Only the first call stores it; later calls do nothing, while the host saves each change.
     */
    public void store() {
        fieldScreenManager.store(this);
    }
}
