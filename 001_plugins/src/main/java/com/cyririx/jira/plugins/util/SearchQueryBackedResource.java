package com.cyririx.jira.plugins.util;

import com.atlassian.jira.charts.util.ChartUtils;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.rest.api.util.ValidationError;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of REST resources that chart the issues of a saved filter.
 */
public abstract class SearchQueryBackedResource {

    private static final String PROJECT_OR_FILTER_ID = "projectOrFilterId";

    protected final ChartUtils chartUtils;
    protected final JiraAuthenticationContext authenticationContext;
    protected final PermissionManager permissionManager;

    protected SearchQueryBackedResource(ChartUtils chartUtils, JiraAuthenticationContext authenticationContext,
                                        PermissionManager permissionManager) {
        this.chartUtils = chartUtils;
        this.authenticationContext = authenticationContext;
        this.permissionManager = permissionManager;
    }

    /**
     * The saved filter's search request for an id such as "filter-10000". When there is none the error goes
     * on field projectOrFilterId, both into errors and into errorsByField under that field, and null is
     * returned.
     */
    protected SearchRequest resolveSearchRequest(String filterId, ErrorCollection errors,
                                                 HashMap<String, List<ValidationError>> errorsByField) {
        SearchRequest searchRequest = null;
        if (filterId != null && !filterId.trim().isEmpty()) {
            searchRequest = chartUtils.retrieveOrMakeSearchRequest(filterId, new HashMap<>());
        }
        if (searchRequest == null) {
            ValidationError error = new ValidationError(PROJECT_OR_FILTER_ID,
                    "The filter does not exist or you may not see it", filterId);
            errors.addError(error);
            errorsByField.computeIfAbsent(PROJECT_OR_FILTER_ID, field -> new ArrayList<>()).add(error);
        }
        return searchRequest;
    }
}
