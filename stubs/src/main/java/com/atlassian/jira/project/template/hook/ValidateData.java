// Stand-in for the host's ValidateData: the project about to be created (the hook reads nothing of it).
package com.atlassian.jira.project.template.hook;

public class ValidateData {
}
