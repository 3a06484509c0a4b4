// Stand-in for the host's FieldLayoutScheme: a field configuration scheme.
package com.atlassian.jira.issue.fields.layout.field;

import java.util.Collection;

public interface FieldLayoutScheme {
    Long getId();

    String getName();

    void setName(String name);

    void setDescription(String description);

    Collection<FieldLayoutSchemeEntity> getEntities();

    void addEntity(FieldLayoutSchemeEntity entity);

    void store();
}
