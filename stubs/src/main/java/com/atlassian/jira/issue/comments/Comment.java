// Stand-in for the host's Comment: a comment stored by the stand-in CommentManager.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Unlike Jira's Comment interface, it has no id or dates.
 */
public class Comment {
    private final Long issueId;
    private final ApplicationUser author;
    private final String body;

    public Comment(Long issueId, ApplicationUser author, String body) {
        this.issueId = issueId;
        this.author = author;
        this.body = body;
    }

    public Long getIssueId() {
        return issueId;
    }

    public ApplicationUser getAuthorApplicationUser() {
        return author;
    }

    public String getBody() {
        return body;
    }
}
