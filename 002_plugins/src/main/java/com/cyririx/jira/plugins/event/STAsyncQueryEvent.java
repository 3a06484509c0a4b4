package com.cyririx.jira.plugins.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.issue.fields.CustomField;

/**
 * Asynchronous query event placed on Async event bus to process the ST project and Issues 
 * that run as a thread to check against ST tracking information and issue the necessary notifications
 */
@AsynchronousPreferred
public class STAsyncQueryEvent {
	/**
	 * The four fields pass unchanged through loopSTProj to notifyExceed for every matching issue,
	 * and they are not checked for null here.
	 */
	private final CustomField projCF;
	private final CustomField sCF;
	private final CustomField eCF;
	private final CustomField cCF;
	
	public STAsyncQueryEvent(CustomField projCF, CustomField sCF, CustomField eCF, CustomField cCF) {
		this.projCF = projCF;
		this.sCF = sCF;
		this.eCF = eCF;
		this.cCF = cCF;
	}
	
	public CustomField getProjCF() {
		return this.projCF;
	}
	
	public CustomField getsCF() {
		return this.sCF;
	}
	
	public CustomField geteCF() {
		return this.eCF;
	}
	
	public CustomField getcCF() {
		return this.cCF;
	}
	
	@Override
	public String toString() {
		// Fixed text, so the field names are not shown in the debug log.
		return "Query with the custom fields";
	}	
}
