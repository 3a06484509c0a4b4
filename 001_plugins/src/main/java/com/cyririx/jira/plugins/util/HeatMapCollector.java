/*
 * Counts, per calendar day, how many matching Lucene hits carry a date value in one stored field,
 * writing into a caller-supplied map keyed by month and year. For each hit, the leaf collector
 * turns the segment-relative id into a global id, loads the stored document through the searcher,
 * parses the field as days or epoch milliseconds, and increments that day's slot. The map is
 * changed in place, so the caller reads the totals after the search finishes.
 */
package com.cyririx.jira.plugins.util;

import com.atlassian.jira.index.ManagedIndexSearcher;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorer;
import org.jetbrains.annotations.NotNull;

/**
 * Collector to gather field values of dates and report
 * the number of times they occur for each day
 */
public class HeatMapCollector implements Collector {

    private static final Logger logger = Logger.getLogger("com.akeles.plugins.chmap.HeatMapCollector");

    /**
     * Keys are "zero-based month-year"; each value holds 31 counters, one per day of the month.
     */
    private final Map<String, int[]> countsByMonth;
    private final boolean valueInDays;
    private final ZoneId zone;
    private final IndexSearcher searcher;
    private final String fieldName;

    public HeatMapCollector(Map<String, int[]> counts, String field, boolean valueInDays,
                            ZoneId zone, ManagedIndexSearcher searcher) {
        this.countsByMonth = counts;
        this.fieldName = field;
        this.searcher = searcher;
        this.valueInDays = valueInDays;
        this.zone = zone;
    }

    @Override
    public boolean needsScores() {
        return false;
    }

    @Override
    public LeafCollector getLeafCollector(@NotNull LeafReaderContext context) {
        // Captured per segment because collect receives ids relative to that segment.
        final int docBase = context.docBase;

        return new LeafCollector() {
            public void setScorer(Scorer scorer) {
                // nothing to be done
            }

            public void collect(int i) {
                try {
                    int doc = docBase + i;
                    final Document document = searcher.doc(doc);
                    String timeValue = document.get(fieldName);
                    if (timeValue != null) {
                        countDay(parseTime(timeValue));
                    }
                } catch (IOException | NumberFormatException e) {
                    logger.error(e.getMessage());
                }
            }
        };
    }

    /*
     * Convert the stored value (days or epoch milliseconds) to LocalDateTime.
     */
    private LocalDateTime parseTime(String storedValue) {
        LocalDateTime localDateTime;
        long date = Long.parseLong(storedValue);
        if (valueInDays) {
            // Day values are read as UTC midnight and ignore the zone: for example, 2 becomes
            // 172800000 ms, two days after the epoch.
            Instant instant = Instant.ofEpochMilli(date * 24 * 60 * 60 * 1000);
            ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);
            localDateTime = zonedDateTime.toLocalDateTime();
        } else {
            Instant instant = Instant.ofEpochMilli(date);
            ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, zone);
            localDateTime = zonedDateTime.toLocalDateTime();
        }

        logger.debug("Local date time [" + localDateTime + "]");

        return localDateTime;
    }
    
    private void countDay(@NotNull LocalDateTime date) {
        // The month is zero-based, so a March value gives the key "2-" followed by the year.
        String key = (date.getMonthValue() - 1) + "-" + date.getYear();
        int[] days = countsByMonth.computeIfAbsent(key, k -> new int[31]);
        // Day of month 5 lands at index 4.
        days[date.getDayOfMonth() - 1]++;
    }
}
