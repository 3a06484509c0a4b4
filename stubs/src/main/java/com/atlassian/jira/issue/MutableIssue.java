// Stand-in for the host's MutableIssue: an issue whose fields can be set; changes are seen by the IssueManager.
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
import java.util.Collection;

public class MutableIssue extends Issue {
    MutableIssue(Long id, String key, Project project) {
        this.id = id;
        this.key = key;
        this.project = project;
    }

    public void setIssueType(IssueType issueType) {
        this.issueType = issueType;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public void setReporter(ApplicationUser reporter) {
        this.reporter = reporter;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    public void setDueDate(Timestamp dueDate) {
        this.dueDate = dueDate;
    }

    public void setResolutionDate(Timestamp resolutionDate) {
        this.resolutionDate = resolutionDate;
    }

    /** A multi-value type's values (a Collection) are stored through the type at once. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setCustomFieldValue(CustomField customField, Object value) {
        // Jira keeps a set value on the issue until it is updated through the IssueManager; here
        // it takes effect at once.
        if (customField.getCustomFieldType() instanceof AbstractMultiCFType type) {
            type.updateValue(customField, this, (Collection) value);
        } else if (value == null) {
            customFieldValues.remove(customField.getIdAsLong());
        } else {
            customFieldValues.put(customField.getIdAsLong(), value);
        }
    }

    /** Stand-in: records an attachment whose file lies in the issue's attachment directory. */
    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }
}
