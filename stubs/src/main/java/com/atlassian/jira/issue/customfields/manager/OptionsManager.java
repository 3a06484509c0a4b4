// Stand-in for the host's OptionsManager: the options of each field configuration, in memory.
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import java.util.HashMap;
import java.util.Map;

public class OptionsManager {
    private final Map<Long, Options> options = new HashMap<>();
    private long nextId = 10000;

    public synchronized Option createOption(FieldConfig fieldConfig, Long sequence, String value) {
        Option option = new Option(nextId++, sequence, value);
        // Options stay in creation order; Jira orders them by sequence instead.
        options.computeIfAbsent(fieldConfig.getId(), id -> new Options()).add(option);
        return option;
    }

    public synchronized Options getOptions(FieldConfig fieldConfig) {
        Options found = new Options();
        found.addAll(options.getOrDefault(fieldConfig.getId(), new Options()));
        return found;
    }
}
