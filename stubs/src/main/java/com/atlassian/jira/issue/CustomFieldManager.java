// Stand-in for the host's CustomFieldManager: custom fields, their types (the system ones and those
// registered by plug-ins) and searchers, held in memory.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.ofbiz.core.entity.GenericEntityException;
import standin.SystemFieldType;

public class CustomFieldManager {
    private final Map<Long, CustomField> fields = new TreeMap<>();
    private final Map<String, CustomFieldType<?, ?>> types = new LinkedHashMap<>();
    private final Map<String, CustomFieldSearcher> searchers = new LinkedHashMap<>();
    private final Map<String, List<CustomFieldSearcher>> searchersByType = new LinkedHashMap<>();
    private long nextId = 10000;

    public CustomFieldManager() {
        // Only these four built-in types exist until others are added through addCustomFieldType;
        // Jira itself ships many more system types.
        addCustomFieldType(new SystemFieldType(SystemFieldType.DATE_PICKER, "Date Picker"));
        addCustomFieldType(new SystemFieldType(SystemFieldType.DATE_TIME, "Date Time Picker"));
        addCustomFieldType(new SystemFieldType(SystemFieldType.NUMBER, "Number Field"));
        addCustomFieldType(new SystemFieldType(SystemFieldType.TEXT, "Text Field (single line)"));
    }

    /** Stand-in: makes a (plug-in's) custom field type known under its key. */
    public synchronized void addCustomFieldType(CustomFieldType<?, ?> type) {
        types.put(type.getKey(), type);
    }

    /** Stand-in: makes a searcher known under its module key, valid for the given type. */
    public synchronized void addCustomFieldSearcher(String key, CustomFieldSearcher searcher, String typeKey) {
        searchers.put(key, searcher);
        searchersByType.computeIfAbsent(typeKey, k -> new ArrayList<>()).add(searcher);
    }

    public synchronized CustomFieldType getCustomFieldType(String key) {
        return types.get(key);
    }

    public synchronized CustomFieldSearcher getCustomFieldSearcher(String key) {
        return searchers.get(key);
    }

    public synchronized List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType type) {
        return new ArrayList<>(searchersByType.getOrDefault(type.getKey(), new ArrayList<>()));
    }

    /**
     * The contexts argument is ignored here, so no context is kept for the field, whereas Jira
     * builds the field's configuration from it.
     */
    public synchronized CustomField createCustomField(String name, String description, CustomFieldType type,
                                                      CustomFieldSearcher searcher, List<JiraContextNode> contexts,
                                                      List<IssueType> issueTypes) throws GenericEntityException {
        if (type == null) {
            throw new GenericEntityException("no custom field type");
        }
        CustomField field = new CustomField(nextId++, name, description, type, searcher,
                issueTypes == null ? List.of() : issueTypes);
        fields.put(field.getIdAsLong(), field);
        return field;
    }

    /** Accepts "customfield_<id>" (and a bare id). */
    public synchronized CustomField getCustomFieldObject(String id) {
        if (id == null) {
            return null;
        }
        try {
            return fields.get(Long.valueOf(id.substring(id.indexOf('_') + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized CustomField getCustomFieldObject(Long id) {
        return id == null ? null : fields.get(id);
    }

    public synchronized List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(fields.values());
    }

    public synchronized List<CustomField> getCustomFieldObjectsByName(String name) {
        return fields.values().stream().filter(f -> f.getName().equalsIgnoreCase(name)).collect(Collectors.toList());
    }

    /** Stand-in: removes a custom field. */
    public synchronized void removeCustomField(CustomField field) {
        // Only the field leaves the map; values stored on issues stay, whereas Jira also deletes
        // the field's values.
        fields.remove(field.getIdAsLong());
    }
}
