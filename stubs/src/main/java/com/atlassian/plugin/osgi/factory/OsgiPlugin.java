// Stand-in for the host's OsgiPlugin: a plug-in that runs as an OSGi bundle.
package com.atlassian.plugin.osgi.factory;

import com.atlassian.plugin.Plugin;
import org.osgi.framework.Bundle;

public class OsgiPlugin extends Plugin {
    private final Bundle bundle;

    public OsgiPlugin(String key, Bundle bundle) {
        super(key);
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
