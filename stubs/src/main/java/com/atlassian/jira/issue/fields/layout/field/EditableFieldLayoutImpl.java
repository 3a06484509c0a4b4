// Stand-in for the host's EditableFieldLayoutImpl: a field configuration; the FieldLayoutManager gives it its id.
package com.atlassian.jira.issue.fields.layout.field;

import java.util.ArrayList;
import java.util.List;
import org.ofbiz.core.entity.GenericValue;

public class EditableFieldLayoutImpl implements EditableFieldLayout {
    Long id;
    private String name;
    private String description;
    private final List<FieldLayoutItem> items;

    /**
     * The GenericValue is ignored, though the host's class reads its id and name from it.
     */
    public EditableFieldLayoutImpl(GenericValue genericValue, List<FieldLayoutItem> items) {
        this.items = new ArrayList<>(items);
    }

    public Long getId() {
        return id;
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

    public List<FieldLayoutItem> getFieldLayoutItems() {
        return new ArrayList<>(items);
    }
}
