// Stand-in for the host's FieldScreenSchemeImpl: store() keeps it in the FieldScreenSchemeManager.
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FieldScreenSchemeImpl implements FieldScreenScheme {
    private final FieldScreenSchemeManager fieldScreenSchemeManager;
    private final List<FieldScreenSchemeItem> items = new ArrayList<>();
    Long id;
    private String name;
    private String description;

    public FieldScreenSchemeImpl(FieldScreenSchemeManager fieldScreenSchemeManager) {
        this.fieldScreenSchemeManager = fieldScreenSchemeManager;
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

    public Collection<FieldScreenSchemeItem> getFieldScreenSchemeItems() {
        return new ArrayList<>(items);
    }

    public void addFieldScreenSchemeItem(FieldScreenSchemeItem item) {
        items.add(item);
    }

    /**
     * Only the first call stores it; later calls do nothing, while the host saves each change.
     */
    public void store() {
        fieldScreenSchemeManager.store(this);
    }
}
