// Stand-in for the host's REST CacheControl: the "do not cache" header value.
package com.atlassian.jira.rest.v1.util;

public final class CacheControl {
    public static final javax.ws.rs.core.CacheControl NO_CACHE = new javax.ws.rs.core.CacheControl();

    static {
        NO_CACHE.setNoCache(true);
        NO_CACHE.setNoStore(true);
    }

    private CacheControl() {
    }
}
