// Stand-in for the host's web action base class: the request on this thread, errors, redirects, the
// default command (execute -> doExecute).
package com.atlassian.jira.web.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import standin.Http;

public abstract class JiraWebActionSupport {
    public static final String NONE = "none";
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final Collection<String> errorMessages = new ArrayList<>();

    public String execute() throws Exception {
        return doExecute();
    }

    protected String doExecute() throws Exception {
        return "success";
    }

    public HttpServletRequest getHttpRequest() {
        return Http.request();
    }

    public HttpServletResponse getHttpResponse() {
        return Http.response();
    }

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    /** Sends the browser to the URL (relative ones under the host's context path); the view is none. */
    public String getRedirect(String url) throws IOException {
        String target = url.startsWith("/") ? getHttpRequest().getContextPath() + url : url;
        getHttpResponse().sendRedirect(target);
        return NONE;
    }
}
