// Stand-in for the host's JiraHome: the stand-in host's home folder.
package com.atlassian.jira.config.util;

import standin.Host;

public class JiraHome {
    public String getHomePath() {
        return Host.home().getAbsolutePath();
    }
}
