// Stand-in for the host's FieldScreenManager: the screens, in memory.
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;

public class FieldScreenManager {
    private final List<FieldScreen> screens = new ArrayList<>();
    private long nextId = 10000;

    public synchronized List<FieldScreen> getFieldScreens() {
        return new ArrayList<>(screens);
    }

    synchronized void store(FieldScreenImpl screen) {
        if (screen.id == null) {
            screen.id = nextId++;
            screens.add(screen);
        }
    }
}
