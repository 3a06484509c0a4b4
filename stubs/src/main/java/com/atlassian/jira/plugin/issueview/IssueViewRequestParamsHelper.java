// Stand-in for the host's IssueViewRequestParamsHelper: reads the "field" request parameters of an issue view.
package com.atlassian.jira.plugin.issueview;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class IssueViewRequestParamsHelper {
    public IssueViewFieldParams getIssueViewFieldParams(Map<String, String[]> requestParameters) {
        Set<String> fieldIds = new LinkedHashSet<>();
        String[] fields = requestParameters.get("field");
        if (fields != null) {
            fieldIds.addAll(Arrays.asList(fields));
        }
        return new IssueViewFieldParams(fieldIds);
    }
}
