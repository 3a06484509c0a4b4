// Stand-in for the host's REST edit operations of a field.
package com.atlassian.jira.issue.fields.rest;

public interface RestFieldOperationsHandler {
}
