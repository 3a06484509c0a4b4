// Stand-in for the host's IssueContext: the project and issue type a custom field's config is chosen for.
package com.atlassian.jira.issue.context;

public interface IssueContext {
}
