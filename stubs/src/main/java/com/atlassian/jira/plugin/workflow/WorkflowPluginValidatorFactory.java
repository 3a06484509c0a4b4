// Stand-in for the host's interface of a workflow validator's factory: turns the form's values into the
// validator's arguments.
package com.atlassian.jira.plugin.workflow;

import java.util.Map;

public interface WorkflowPluginValidatorFactory {
    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
