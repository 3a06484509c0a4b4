/*
 * Ties the STRefresher job to the plugin lifecycle through SAL's PluginScheduler. onStart
 * schedules the job under one fixed job name, onStop unschedules that name, and reschedule
 * schedules the job again with an interval the caller gives.
 */
package com.cyririx.jira.plugins.scheduler;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class STSchedulerImpl implements LifecycleAware, STScheduler {
    private final PluginScheduler pluginScheduler;
    private final Logger logger = Logger.getLogger(STSchedulerImpl.class);

    private static final String JOB_NAME = STSchedulerImpl.class.getName() + ":job";
    /**
     * Default repeat period of 3,600,000 ms; reschedule does not change this field, so onStart
     * always uses one hour.
     */
    private long interval = 60 * 60 * 1000L; //in ms = 1 hr

    public STSchedulerImpl(PluginScheduler pluginScheduler) {
        this.pluginScheduler = pluginScheduler;
        logger.debug("ReindexSchedulerImpl constructor !!!!");
    }

    @Override
    public void onStart() {
        logger.debug("Starting ReindexSchedulerImpl.onStart()");
        reschedule(interval);
    }

    @Override
    public void onStop() {
        logger.debug("Stopping ReindexSchedulerImpl.onStop()");
        pluginScheduler.unscheduleJob(JOB_NAME);
    }

    @Override
    public void reschedule(long interval) {
        logger.debug("Starting ReindexSchedulerImpl.reschedule (" + interval + ")");
        @SuppressWarnings("rawtypes")
		Map jobDataMap = new HashMap();

        //start now and repeat every interval
        pluginScheduler.scheduleJob(JOB_NAME, STRefresher.class, jobDataMap, new Date(), interval);
    }
}
