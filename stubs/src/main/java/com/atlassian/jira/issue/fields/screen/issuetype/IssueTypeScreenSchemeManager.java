// Stand-in for the host's IssueTypeScreenSchemeManager: issue type screen schemes and the one of each project,
// in memory.
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.project.Project;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueTypeScreenSchemeManager {
    private final List<IssueTypeScreenScheme> schemes = new ArrayList<>();
    private final Map<Long, IssueTypeScreenScheme> schemeOfProject = new HashMap<>();
    private long nextId = 10000;

    public synchronized List<IssueTypeScreenScheme> getIssueTypeScreenSchemes() {
        return new ArrayList<>(schemes);
    }

    synchronized void store(IssueTypeScreenSchemeImpl scheme) {
        if (scheme.id == null) {
            scheme.id = nextId++;
            schemes.add(scheme);
        }
    }

    public synchronized void addSchemeAssociation(Project project, IssueTypeScreenScheme scheme) {
        schemeOfProject.put(project.getId(), scheme);
    }

    public synchronized IssueTypeScreenScheme getIssueTypeScreenScheme(Project project) {
        return schemeOfProject.get(project.getId());
    }
}
