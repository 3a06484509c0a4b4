// Stand-in for the host's OrderableField: a field that can be placed on screens and field configurations.
package com.atlassian.jira.issue.fields;

public interface OrderableField {
    String getId();

    String getName();
}
