// Stand-in for SAL's PluginSettingsFactory: global settings held in memory for the run.
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {
    private final PluginSettings global = new PluginSettings();

    public PluginSettings createGlobalSettings() {
        return global;
    }
}
