// Stand-in for the host's plug-in system Plugin: an installed plug-in, known by its key.
package com.atlassian.plugin;

public class Plugin {
    private final String key;

    public Plugin(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
