/*
 * Contract for the three asynchronous events the plugin handles: periodic query, comment creation
 * and ST project creation.
 */
package com.cyririx.jira.plugins.event;

/**
 * The issue event listener interface
 */
public interface STAsyncEventListener {
	void onQueryEvent(STAsyncQueryEvent queryEvent);
	
	void onCommentEvent(STAsyncCommentEvent commentEvent);

	void onCreateEvent(STAsyncProjCreateEvent createEvent);
}
