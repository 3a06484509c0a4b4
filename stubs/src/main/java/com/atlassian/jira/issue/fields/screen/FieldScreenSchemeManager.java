// Stand-in for the host's FieldScreenSchemeManager: the screen schemes, in memory.
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;

public class FieldScreenSchemeManager {
    private final List<FieldScreenScheme> schemes = new ArrayList<>();
    private long nextId = 10000;

    public synchronized List<FieldScreenScheme> getFieldScreenSchemes() {
        return new ArrayList<>(schemes);
    }

    synchronized void store(FieldScreenSchemeImpl scheme) {
        if (scheme.id == null) {
            scheme.id = nextId++;
            schemes.add(scheme);
        }
    }
}
