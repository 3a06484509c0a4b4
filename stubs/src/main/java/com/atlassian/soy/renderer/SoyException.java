// Stand-in for the host's SoyException: a soy template that could not be rendered.
package com.atlassian.soy.renderer;

public class SoyException extends Exception {
    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }
}
