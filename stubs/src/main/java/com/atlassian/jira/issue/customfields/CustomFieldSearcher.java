// Stand-in for the host's custom field searcher: the searcher module a custom field is searched with.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldSearcher {
}
