// Stand-in for the host's FieldScreenScheme: a screen scheme.
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;

public interface FieldScreenScheme {
    String getName();

    void setName(String name);

    void setDescription(String description);

    Collection<FieldScreenSchemeItem> getFieldScreenSchemeItems();

    void addFieldScreenSchemeItem(FieldScreenSchemeItem item);

    void store();
}
