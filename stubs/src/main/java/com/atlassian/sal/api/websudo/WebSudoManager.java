// Stand-in for SAL's WebSudoManager: the stand-in host runs with web sudo switched off, so every request
// counts as inside a web sudo session.
package com.atlassian.sal.api.websudo;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSudoManager {
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
    }

    /** Sends the browser to the login page, to come back to the request afterwards. */
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        try {
            response.sendRedirect(request.getContextPath() + "/login.jsp?os_destination=" + request.getRequestURI());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
