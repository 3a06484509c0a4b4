// Stand-in for the host's TimeZoneService: users keep no zone of their own here, so each gets the host's default zone.
package com.atlassian.jira.timezone;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import java.util.TimeZone;

public class TimeZoneService {
    public TimeZoneInfo getUserTimeZoneInfo(JiraServiceContextImpl serviceContext) {
        return new TimeZoneInfo(TimeZone.getDefault());
    }
}
