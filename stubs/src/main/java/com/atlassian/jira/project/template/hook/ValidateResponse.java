// Stand-in for the host's ValidateResponse: a hook's answer (create(): no errors).
package com.atlassian.jira.project.template.hook;

public class ValidateResponse {
    public static ValidateResponse create() {
        return new ValidateResponse();
    }
}
