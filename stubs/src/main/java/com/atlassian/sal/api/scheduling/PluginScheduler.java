// Stand-in for SAL's PluginScheduler: runs each job (a new instance per run) at its start time and then every
// interval, on one daemon thread; a failing run is logged and the job stays scheduled.
package com.atlassian.sal.api.scheduling;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;

public class PluginScheduler {
    private static final Logger log = Logger.getLogger(PluginScheduler.class);
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "plugin-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> jobs = new HashMap<>();

    public synchronized void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap,
                                         Date startTime, long repeatInterval) {
        unscheduleJob(jobKey);
        long delay = Math.max(0, startTime.getTime() - System.currentTimeMillis());
        jobs.put(jobKey, executor.scheduleAtFixedRate(() -> {
            try {
                jobClass.getDeclaredConstructor().newInstance().execute(jobDataMap);
            } catch (Exception | LinkageError e) {
                log.error("job " + jobKey + " failed", e);
            }
        }, delay, repeatInterval, TimeUnit.MILLISECONDS));
    }

    public synchronized void unscheduleJob(String jobKey) {
        ScheduledFuture<?> job = jobs.remove(jobKey);
        if (job != null) {
            job.cancel(false);
        }
    }
}
