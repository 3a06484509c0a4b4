// Stand-in for SAL's LifecycleAware: told when the host has started and when the plug-in stops.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
