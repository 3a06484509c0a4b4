// Stand-in for the host's JiraContextNode: a context a custom field applies in.
package com.atlassian.jira.issue.context;

public interface JiraContextNode {
}
