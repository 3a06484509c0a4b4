// Stand-in for the host's GlobalIssueContext: the context of all projects and issue types.
package com.atlassian.jira.issue.context;

public final class GlobalIssueContext implements JiraContextNode, IssueContext {
    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    private GlobalIssueContext() {
    }

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }
}
