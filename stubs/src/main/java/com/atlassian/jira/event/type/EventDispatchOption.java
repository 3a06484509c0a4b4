// Stand-in for the host's EventDispatchOption: whether an issue change fires an issue event.
package com.atlassian.jira.event.type;

public final class EventDispatchOption {
    public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption();

    private EventDispatchOption() {
    }
}
