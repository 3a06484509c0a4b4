// Stand-in for the host's project-template hook: validates, then configures a project created from the template.
package com.atlassian.jira.project.template.hook;

public interface AddProjectHook {
    ValidateResponse validate(ValidateData validateData);

    ConfigureResponse configure(ConfigureData configureData);
}
