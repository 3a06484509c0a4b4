// Stand-in for the host's IssueTypeScreenScheme.
package com.atlassian.jira.issue.fields.screen.issuetype;

import java.util.Collection;

public interface IssueTypeScreenScheme {
    String getName();

    void setName(String name);

    void setDescription(String description);

    Collection<IssueTypeScreenSchemeEntity> getEntities();

    void addEntity(IssueTypeScreenSchemeEntity entity);

    void store();
}
