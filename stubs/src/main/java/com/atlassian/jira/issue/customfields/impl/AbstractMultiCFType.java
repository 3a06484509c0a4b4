// Stand-in for the host's base class of multi-value custom field types: each value is converted to and from its
// database form and kept per issue by the CustomFieldValuePersister; the default value comes from the
// GenericConfigManager. The host names the type (module key and name) through init.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.I18nBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractMultiCFType<T> implements CustomFieldType<Collection<T>, T> {
    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;
    private String key;
    private String name;

    protected AbstractMultiCFType(CustomFieldValuePersister customFieldValuePersister,
                                  GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
    }

    /** Stand-in: the host names the type from its plug-in module (complete key and name). */
    public void init(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    protected abstract Comparator<T> getTypeComparator();

    protected abstract Object convertTypeToDbValue(T value);

    protected abstract T convertDbValueToType(Object dbValue);

    protected abstract PersistenceFieldType getDatabaseType();

    /** The host checks the values submitted on an issue form with this, then takes them through the next two. */
    public abstract void validateFromParams(CustomFieldParams params, ErrorCollection errors, FieldConfig config);

    public abstract Collection<T> getValueFromCustomFieldParams(CustomFieldParams params) throws FieldValidationException;

    /** The submitted values as the edit form shows them again after an error. */
    public abstract Object getStringValueFromCustomFieldParams(CustomFieldParams params);

    /** The stored values as types (those that no longer convert are left out), sorted; null when none is stored. */
    public Collection<T> getValueFromIssue(CustomField field, Issue issue) {
        List<Object> dbValues = customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType());
        return dbValues.isEmpty() ? null : convertDbObjectToTypes(dbValues);
    }

    public void updateValue(CustomField field, Issue issue, Collection<T> value) {
        List<Object> dbValues = new ArrayList<>();
        if (value != null) {
            for (T type : value) {
                dbValues.add(convertTypeToDbValue(type));
            }
        }
        customFieldValuePersister.updateValues(field, issue.getId(), getDatabaseType(), dbValues);
    }

    public Collection<T> getDefaultValue(FieldConfig fieldConfig) {
        Object stored = genericConfigManager.retrieve("DefaultValue", String.valueOf(fieldConfig.getId()));
        return stored == null ? null : convertDbObjectToTypes((Collection<?>) stored);
    }

    protected Collection<T> convertDbObjectToTypes(Collection<?> dbObjects) {
        List<T> types = new ArrayList<>();
        if (dbObjects != null) {
            for (Object dbObject : dbObjects) {
                T type = convertDbValueToType(dbObject);
                if (type != null) {
                    types.add(type);
                }
            }
        }
        if (getTypeComparator() != null) {
            types.sort(getTypeComparator());
        }
        return types;
    }

    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<>();
    }

    protected I18nBean getI18nBean() {
        return new I18nBean(ComponentAccessor.getComponent(JiraAuthenticationContext.class).getLoggedInUser());
    }
}
