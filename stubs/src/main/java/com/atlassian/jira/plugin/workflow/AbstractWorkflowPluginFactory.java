// Stand-in for the host's base class of workflow module factories: the host asks for the parameters of the
// "input", "edit" or "view" template, and the form's values come as String arrays.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWorkflowPluginFactory {
    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    public Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> params = new HashMap<>();
        switch (resourceName) {
            case "input" -> getVelocityParamsForInput(params);
            case "edit" -> getVelocityParamsForEdit(params, descriptor);
            case "view" -> getVelocityParamsForView(params, descriptor);
            default -> throw new IllegalArgumentException("no resource " + resourceName);
        }
        return params;
    }

    /** The first value given for the key; an error when there is none. */
    protected String extractSingleParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof String[] values && values.length > 0) {
            return values[0];
        }
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalArgumentException("Cannot find expected parameter " + key);
    }
}
