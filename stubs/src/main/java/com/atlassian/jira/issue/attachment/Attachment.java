// Stand-in for the host's Attachment: a file attached to an issue, stored under its id.
package com.atlassian.jira.issue.attachment;

import java.sql.Timestamp;

public class Attachment {
    private final Long id;
    private final String filename;
    private final Timestamp created;

    public Attachment(Long id, String filename, Timestamp created) {
        this.id = id;
        this.filename = filename;
        this.created = created;
    }

    public Long getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public Timestamp getCreated() {
        return created;
    }
}
