/*
 * Lets callers restart the scheduled refresh job with a new interval in milliseconds.
 */
package com.cyririx.jira.plugins.scheduler;

public interface STScheduler {
    public void reschedule(long interval);
}
