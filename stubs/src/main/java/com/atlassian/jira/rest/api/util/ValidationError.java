// Stand-in for the host's REST ValidationError: an error message on a named field, with its parameters.
package com.atlassian.jira.rest.api.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ValidationError {
    @XmlElement
    private String field;
    @XmlElement
    private String error;
    @XmlElement
    private List<String> params;

    public ValidationError() {
    }

    public ValidationError(String field, String error) {
        this(field, error, new ArrayList<>());
    }

    public ValidationError(String field, String error, String param) {
        this(field, error, Collections.singletonList(param));
    }

    public ValidationError(String field, String error, List<String> params) {
        this.field = field;
        this.error = error;
        this.params = params;
    }

    public String getField() {
        return field;
    }

    public String getError() {
        return error;
    }

    public List<String> getParams() {
        return params;
    }
}
