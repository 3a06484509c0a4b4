// Stand-in for the host's IssueTypeScreenSchemeImpl: store() keeps it in the IssueTypeScreenSchemeManager.
package com.atlassian.jira.issue.fields.screen.issuetype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.ofbiz.core.entity.GenericValue;

public class IssueTypeScreenSchemeImpl implements IssueTypeScreenScheme {
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final List<IssueTypeScreenSchemeEntity> entities = new ArrayList<>();
    Long id;
    private String name;
    private String description;

    public IssueTypeScreenSchemeImpl(IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, GenericValue genericValue) {
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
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

    public Collection<IssueTypeScreenSchemeEntity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(IssueTypeScreenSchemeEntity entity) {
        entities.add(entity);
    }

    /**
     * Only the first call stores it; later calls do nothing, while the host saves each change.
     */
    public void store() {
        issueTypeScreenSchemeManager.store(this);
    }
}
