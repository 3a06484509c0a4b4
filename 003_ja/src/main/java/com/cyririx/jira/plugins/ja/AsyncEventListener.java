/*
 * Contract for a listener that handles each AsyncArchiveEvent.
 */
package com.cyririx.jira.plugins.ja;

public interface AsyncEventListener {
    void handleEvent(AsyncArchiveEvent event);
}
