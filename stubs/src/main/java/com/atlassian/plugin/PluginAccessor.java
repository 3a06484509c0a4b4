// Stand-in for the host's PluginAccessor: which plug-ins are enabled, and the host's enabled modules by
// complete key (the built-in issue HTML view "jira.issueviews:issue-html").
package com.atlassian.plugin;

import com.atlassian.jira.plugin.issueview.IssueView;
import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PluginAccessor {
    private final Set<String> enabledPlugins = new LinkedHashSet<>();
    private final Map<String, Object> modules = new LinkedHashMap<>();

    public PluginAccessor() {
        enablePlugin("jira.issueviews");
        modules.put("jira.issueviews:issue-html", new IssueViewModuleDescriptor(new IssueView()));
    }

    /** Stand-in: marks a plug-in as installed and enabled. */
    public synchronized void enablePlugin(String pluginKey) {
        enabledPlugins.add(pluginKey);
    }

    public synchronized boolean isPluginEnabled(String pluginKey) {
        return enabledPlugins.contains(pluginKey);
    }

    /** The module with this "pluginKey:moduleKey", or null when it or its plug-in is not enabled. */
    public synchronized Object getEnabledPluginModule(String completeKey) {
        String pluginKey = completeKey.substring(0, completeKey.indexOf(':'));
        return isPluginEnabled(pluginKey) ? modules.get(completeKey) : null;
    }
}
