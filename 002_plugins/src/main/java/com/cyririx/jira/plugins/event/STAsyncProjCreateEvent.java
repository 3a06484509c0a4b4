/*
 * Immutable payload holding a new ST project's id, name and valid flag; onCreateEvent copies
 * exactly these three values into a new STMap row.
 */
package com.cyririx.jira.plugins.event;

import com.atlassian.event.api.AsynchronousPreferred;

@AsynchronousPreferred
public class STAsyncProjCreateEvent {
	private final long projId;
	private final String projName;
	private final boolean valid;
	
	public STAsyncProjCreateEvent(long projId, String projName, boolean valid) {
		this.projId = projId;
		this.projName = projName;
		this.valid = valid;
	}
	
	public long getProjId() {
		return this.projId;
	}
	
	public String getProjName() {
		return this.projName;
	}
	
	public boolean getValid() {
		return this.valid;
	}
	
	@Override
	public String toString() {
		return "Add st project for ["+this.projName+"] with id = "+this.projId;
	}	
}
