// Stand-in for the host's ConfigureResponse: a hook's answer (create(): go on to the project).
package com.atlassian.jira.project.template.hook;

public class ConfigureResponse {
    public static ConfigureResponse create() {
        return new ConfigureResponse();
    }
}
