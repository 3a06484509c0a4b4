// Stand-in for the host's Attachment: a file attached to an issue, stored under its id.
package com.atlassian.jira.issue.attachment;

import java.sql.Timestamp;

public class Attachment {
    private final Long id;
    private final Long issueId;
    private final String filename;
    private final Timestamp created;
    private final Long filesize;

    public Attachment(Long id, Long issueId, String filename, Timestamp created, Long filesize) {
        this.id = id;
        this.issueId = issueId;
        this.filename = filename;
        this.created = created;
        this.filesize = filesize;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getFilename() {
        return filename;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Long getFilesize() {
        return filesize;
    }
}
