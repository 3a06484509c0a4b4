// Stand-in for SAL's WebSudoSessionException: the request has no web sudo session.
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {
    public WebSudoSessionException(String message) {
        super(message);
    }
}
