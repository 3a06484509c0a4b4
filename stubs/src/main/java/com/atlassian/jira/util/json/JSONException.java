// Stand-in for the host's JSONException (over org.json).
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
