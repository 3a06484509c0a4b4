// Stand-in for the host's ConstantsManager: issue types, statuses and resolutions held in memory.
package com.atlassian.jira.config;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConstantsManager {
    private final List<IssueType> issueTypes = new ArrayList<>();
    private final List<Status> statuses = new ArrayList<>();
    private final List<Resolution> resolutions = new ArrayList<>();

    public synchronized Collection<IssueType> getAllIssueTypeObjects() {
        return new ArrayList<>(issueTypes);
    }

    public synchronized IssueType insertIssueType(String name, Long sequence, String style, String description,
                                                  Long avatarId) throws CreateException {
        if (issueTypes.stream().anyMatch(t -> t.getName().equalsIgnoreCase(name))) {
            throw new CreateException("An issue type with the name '" + name + "' exists already.");
        }
        // The sequence, style and avatar id are ignored and each new type gets one fixed icon,
        // whereas Jira keeps them on the new type.
        IssueType type = new IssueType(String.valueOf(10000 + issueTypes.size()), name, description,
                "/images/icons/issuetypes/generic.png");
        issueTypes.add(type);
        return type;
    }

    public synchronized IssueType getIssueType(String id) {
        return issueTypes.stream().filter(t -> t.getId().equals(id)).findFirst().orElse(null);
    }

    public synchronized Collection<Status> getStatuses() {
        return new ArrayList<>(statuses);
    }

    public synchronized Status getStatus(String id) {
        return statuses.stream().filter(s -> s.getId().equals(id)).findFirst().orElse(null);
    }

    /** Stand-in: adds a status. */
    public synchronized Status createStatus(String name, StatusCategory category) {
        Status status = new Status(String.valueOf(10000 + statuses.size()), name, category);
        statuses.add(status);
        return status;
    }

    /** Stand-in: adds a resolution. */
    public synchronized Resolution createResolution(String name) {
        Resolution resolution = new Resolution(String.valueOf(10000 + resolutions.size()), name);
        resolutions.add(resolution);
        return resolution;
    }
}
