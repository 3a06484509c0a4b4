// Stand-in for the host's FieldLayoutManager: field configurations, their schemes and the scheme of each project,
// in memory. The default configuration has an item per custom field, none required.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldLayoutManager {
    private final CustomFieldManager customFieldManager;
    private final List<EditableFieldLayout> layouts = new ArrayList<>();
    private final List<FieldLayoutScheme> schemes = new ArrayList<>();
    private final Map<Long, Long> schemeOfProject = new HashMap<>();
    private long nextId = 10000;

    public FieldLayoutManager(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    /**
     * Built anew on each call from the custom fields alone, with a null id, while the host's
     * default configuration also holds the system fields.
     */
    public EditableFieldLayout getEditableDefaultFieldLayout() {
        List<FieldLayoutItem> items = new ArrayList<>();
        for (CustomField field : customFieldManager.getCustomFieldObjects()) {
            items.add(new FieldLayoutItemImpl.Builder().setOrderableField(field).build());
        }
        EditableFieldLayoutImpl layout = new EditableFieldLayoutImpl(null, items);
        layout.setName("Default Field Configuration");
        return layout;
    }

    public synchronized List<EditableFieldLayout> getEditableFieldLayouts() {
        return new ArrayList<>(layouts);
    }

    public synchronized EditableFieldLayout storeAndReturnEditableFieldLayout(EditableFieldLayout layout) {
        // Only the items and name are kept; the description is dropped, which the host keeps.
        EditableFieldLayoutImpl stored = new EditableFieldLayoutImpl(null, layout.getFieldLayoutItems());
        stored.id = layout.getId() == null ? nextId++ : layout.getId();
        stored.setName(layout.getName());
        layouts.removeIf(l -> l.getId().equals(stored.id));
        layouts.add(stored);
        return stored;
    }

    public synchronized List<FieldLayoutScheme> getFieldLayoutSchemes() {
        return new ArrayList<>(schemes);
    }

    synchronized void storeScheme(FieldLayoutSchemeImpl scheme) {
        if (scheme.id == null) {
            scheme.id = nextId++;
            schemes.add(scheme);
        }
    }

    public synchronized void addSchemeAssociation(Project project, Long fieldLayoutSchemeId) {
        schemeOfProject.put(project.getId(), fieldLayoutSchemeId);
    }

    /** Stand-in: the field configuration scheme associated with the project, or null. */
    public synchronized FieldLayoutScheme getFieldLayoutSchemeOf(Project project) {
        Long schemeId = schemeOfProject.get(project.getId());
        return schemes.stream().filter(s -> s.getId().equals(schemeId)).findFirst().orElse(null);
    }
}
