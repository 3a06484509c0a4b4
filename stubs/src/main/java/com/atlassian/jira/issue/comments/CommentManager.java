// Stand-in for the host's CommentManager: comments held in memory, in the order they were made.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CommentManager {
    private final List<Comment> comments = new ArrayList<>();

    public synchronized Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        // dispatchEvent is ignored: no event fires, unlike Jira when it is true.
        Comment comment = new Comment(issue.getId(), author, body);
        comments.add(comment);
        return comment;
    }

    public synchronized List<Comment> getComments(Issue issue) {
        return comments.stream().filter(c -> c.getIssueId().equals(issue.getId())).collect(Collectors.toList());
    }
}
