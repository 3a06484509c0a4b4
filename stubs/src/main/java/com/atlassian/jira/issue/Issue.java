// Stand-in for the host's Issue: an issue held by the stand-in IssueManager (read side).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Jira's Issue is an interface; this stub is a class whose protected fields MutableIssue sets.
 */
public class Issue {
    protected Long id;
    protected String key;
    protected Project project;
    protected IssueType issueType;
    protected String summary;
    protected String description;
    protected Status status;
    protected Resolution resolution;
    protected ApplicationUser reporter;
    protected Timestamp created;
    protected Timestamp updated;
    protected Timestamp dueDate;
    protected Timestamp resolutionDate;
    protected final Map<Long, Object> customFieldValues = new LinkedHashMap<>();
    protected final List<Attachment> attachments = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Project getProjectObject() {
        return project;
    }

    public Long getProjectId() {
        return project == null ? null : project.getId();
    }

    public IssueType getIssueType() {
        return issueType;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public Status getStatus() {
        return status;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public ApplicationUser getReporter() {
        return reporter;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public Timestamp getDueDate() {
        return dueDate;
    }

    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    /** The value last set for the field (dates are Timestamps, numbers Doubles), or null; a multi-value type's are its stored values. */
    public Object getCustomFieldValue(CustomField customField) {
        if (customField.getCustomFieldType() instanceof AbstractMultiCFType<?> type) {
            return type.getValueFromIssue(customField, this);
        }
        return customFieldValues.get(customField.getIdAsLong());
    }

    public Collection<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    @Override
    public String toString() {
        return key;
    }
}
