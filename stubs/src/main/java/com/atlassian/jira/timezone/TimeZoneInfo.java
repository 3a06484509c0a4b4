// Stand-in for the host's TimeZoneInfo: one time zone.
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public class TimeZoneInfo {
    private final TimeZone timeZone;

    public TimeZoneInfo(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone toTimeZone() {
        return timeZone;
    }
}
