// Stand-in for the host's PagerFilter: the page of search results wanted (start and max).
package com.atlassian.jira.web.bean;

public class PagerFilter {
    private final int start;
    private int max;

    public PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, Integer.MAX_VALUE);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
