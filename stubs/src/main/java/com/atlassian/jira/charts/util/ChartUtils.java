// Stand-in for the host's ChartUtils: "filter-<id>" gives the saved filter the current user may see,
// "project-<id>" a new search of that project; anything else (or unknown) null.
package com.atlassian.jira.charts.util;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import java.util.Map;

public class ChartUtils {
    private final SearchRequestManager searchRequestManager;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext authenticationContext;

    public ChartUtils(SearchRequestManager searchRequestManager, ProjectManager projectManager,
                      JiraAuthenticationContext authenticationContext) {
        this.searchRequestManager = searchRequestManager;
        this.projectManager = projectManager;
        this.authenticationContext = authenticationContext;
    }

    public SearchRequest retrieveOrMakeSearchRequest(String projectOrFilterId, Map<String, Object> params) {
        try {
            if (projectOrFilterId != null && projectOrFilterId.startsWith("filter-")) {
                SearchRequest request = searchRequestManager.getSearchRequestById(authenticationContext.getLoggedInUser(),
                        Long.valueOf(projectOrFilterId.substring(7)));
                if (request != null) {
                    params.put("searchRequest", request);
                }
                return request;
            }
            if (projectOrFilterId != null && projectOrFilterId.startsWith("project-")) {
                Project project = projectManager.getProjectObj(Long.valueOf(projectOrFilterId.substring(8)));
                if (project != null) {
                    params.put("project", project);
                    return new SearchRequest(JqlQueryBuilder.newBuilder().where().project(project.getId()).buildQuery(),
                            authenticationContext.getLoggedInUser(), project.getName(), null, false);
                }
            }
        } catch (NumberFormatException e) {
            // not an id: nothing found
        }
        return null;
    }
}
