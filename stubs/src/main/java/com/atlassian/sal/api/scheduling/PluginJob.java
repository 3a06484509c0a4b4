// Stand-in for SAL's PluginJob: a job the PluginScheduler runs.
package com.atlassian.sal.api.scheduling;

import java.util.Map;

public interface PluginJob {
    void execute(Map<String, Object> jobDataMap);
}
