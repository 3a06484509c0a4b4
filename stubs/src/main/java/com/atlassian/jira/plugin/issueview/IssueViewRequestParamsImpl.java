// Stand-in for the host's IssueViewRequestParamsImpl: the parameters an issue view is rendered with.
package com.atlassian.jira.plugin.issueview;

public class IssueViewRequestParamsImpl {
    private final IssueViewFieldParams issueViewFieldParams;

    public IssueViewRequestParamsImpl(IssueViewFieldParams issueViewFieldParams) {
        this.issueViewFieldParams = issueViewFieldParams;
    }

    public IssueViewFieldParams getIssueViewFieldParams() {
        return issueViewFieldParams;
    }
}
