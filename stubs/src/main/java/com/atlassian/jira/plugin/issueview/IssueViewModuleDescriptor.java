// Stand-in for the host's IssueViewModuleDescriptor: an issue view module and its view.
package com.atlassian.jira.plugin.issueview;

public class IssueViewModuleDescriptor {
    private final IssueView issueView;

    public IssueViewModuleDescriptor(IssueView issueView) {
        this.issueView = issueView;
    }

    public IssueView getIssueView() {
        return issueView;
    }
}
