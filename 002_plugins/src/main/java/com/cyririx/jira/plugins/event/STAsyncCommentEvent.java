/*
 * Immutable carrier for everything NotificationHelper.addComment needs: the author, the two
 * issues, the reference number field, the exceed flag and three numeric values. The
 * asynchronous-preferred marking lets the event bus deliver it off the publishing thread, where
 * STAsyncEventListenerImpl.onCommentEvent unpacks it through the getters.
 */
package com.cyririx.jira.plugins.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Asynchronous event to carry the necessary data to be send along to another asynchronous
 * thread to add the comment as required.
 *
 */
@AsynchronousPreferred
public class STAsyncCommentEvent {
	private final ApplicationUser author;
	private final Issue currIssue;
	private final Issue stIssue;
	private final CustomField refNumField;
	private final boolean exceed;
	private final double utilisation;
	private final double allocated;
	private final double percent;
	
	/**
	 * Values are stored exactly as passed, with no null or range checks, in the same order
	 * onCommentEvent later hands them to addComment.
	 */
	public STAsyncCommentEvent(ApplicationUser author, Issue currIssue, Issue stIssue, CustomField refNumField, boolean exceed, double utilisation, double allocated, double percent) {
		this.author = author;
		this.currIssue = currIssue;
		this.stIssue = stIssue;
		this.refNumField = refNumField;
		this.exceed = exceed;
		this.utilisation = utilisation;
		this.allocated = allocated;
		this.percent = percent;
	}
	
	public ApplicationUser getAuthor() {
		return this.author;
	}
	
	public Issue getCurrIssue() {
		return this.currIssue;
	}
	
	public Issue getStIssue() {
		return this.stIssue;
	}
	
	public CustomField getRefNumField() {
		return this.refNumField;
	}
	
	public boolean getExceed() {
		return this.exceed;
	}
	
	public double getUtilisation() {
		return this.utilisation;
	}
	
	public double getAllocated() {
		return this.allocated;
	}
	
	public double getPercent() {
		return this.percent;
	}
	
	@Override
	public String toString() {
		// Used only in the listener's debug log line; it names the ST issue and percent but leaves
		// out the other values.
		return "Add comment for ["+this.stIssue+"] for percent = "+this.percent;
	}	
}
