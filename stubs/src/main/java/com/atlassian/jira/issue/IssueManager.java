// Stand-in for the host's IssueManager: the issues held in memory, keyed <PROJECT>-<n>.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class IssueManager {
    private final Map<Long, MutableIssue> issues = new TreeMap<>();
    private final Map<Long, Integer> counters = new HashMap<>();
    private long nextId = 10000;

    /** Stand-in: creates an issue, created and updated now. */
    public synchronized MutableIssue createIssue(Project project, IssueType issueType, String summary,
                                                 ApplicationUser reporter) {
        int number = counters.merge(project.getId(), 1, Integer::sum);
        MutableIssue issue = new MutableIssue(nextId++, project.getKey() + "-" + number, project);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        issue.setIssueType(issueType);
        issue.setSummary(summary);
        issue.setReporter(reporter);
        issue.setCreated(now);
        issue.setUpdated(now);
        issues.put(issue.getId(), issue);
        return issue;
    }

    public synchronized MutableIssue getIssueObject(Long id) {
        return id == null ? null : issues.get(id);
    }

    public synchronized MutableIssue getIssueObject(String key) {
        return issues.values().stream().filter(i -> i.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public synchronized List<Long> getIssueIdsForProject(Long projectId) {
        return issues.values().stream().filter(i -> i.getProjectId().equals(projectId))
                .map(Issue::getId).collect(Collectors.toList());
    }

    /** Stand-in: every issue, by id. */
    public synchronized List<MutableIssue> getAllIssues() {
        return new ArrayList<>(issues.values());
    }

    public synchronized void deleteIssueNoEvent(Issue issue) {
        // Only the issue is removed; its comments, attachments and custom field values remain,
        // whereas Jira deletes these with the issue.
        issues.remove(issue.getId());
    }
}
