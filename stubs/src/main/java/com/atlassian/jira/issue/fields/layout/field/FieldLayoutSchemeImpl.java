// Stand-in for the host's FieldLayoutSchemeImpl: store() keeps it in the FieldLayoutManager.
package com.atlassian.jira.issue.fields.layout.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.ofbiz.core.entity.GenericValue;

public class FieldLayoutSchemeImpl implements FieldLayoutScheme {
    private final FieldLayoutManager fieldLayoutManager;
    private final List<FieldLayoutSchemeEntity> entities = new ArrayList<>();
    Long id;
    private String name;
    private String description;

    public FieldLayoutSchemeImpl(FieldLayoutManager fieldLayoutManager, GenericValue genericValue) {
        this.fieldLayoutManager = fieldLayoutManager;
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

    public Collection<FieldLayoutSchemeEntity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(FieldLayoutSchemeEntity entity) {
        entities.add(entity);
    }

    /**
     * Only the first call stores it under a new id; later calls do nothing, while the host saves
     * each change.
     */
    public void store() {
        fieldLayoutManager.storeScheme(this);
    }
}
