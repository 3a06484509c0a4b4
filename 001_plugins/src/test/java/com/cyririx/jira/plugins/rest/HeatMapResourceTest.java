/*
 * Tests the date-type list of DateTypesResource, the argument checks and generate call of
 * HeatMapResource, and HeatMapCollector's per-day counting on a small in-memory Lucene index. Each
 * test starts from a Host reset onto a temporary folder, with a logged-in admin, one project and a
 * saved filter over that project's issues. Validation failures come back as 400 with an
 * ErrorCollection, which errors() flattens to "field: message" strings so whole error lists can be
 * compared. The collector test needs no Host: it runs HeatMapCollector twice, once over
 * millisecond timestamps and once over day counts, into maps keyed by zero-based month and year.
 */
package com.cyririx.jira.plugins.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.index.ManagedIndexSearcher;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.api.util.ValidationError;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.cyririx.jira.plugins.util.ErrorCollection;
import com.cyririx.jira.plugins.util.HeatMapCollector;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.ws.rs.core.Response;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;
import standin.SystemFieldType;

/** H1-H3: the date types, the gadget's validation and generate, and the day counting behind it. */
public class HeatMapResourceTest {
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    /**
     * The saved filter made in setUp. Its id is passed as a plain number to validate and as
     * "filter-" plus the id to generate.
     */
    private SearchRequest filter;

    @Before
    public void setUp() {
        Host.reset(tempFolder.getRoot());
        ApplicationUser admin = Host.component(UserManager.class).createUser("admin", "Admin", "admin@example.com");
        Host.component(JiraAuthenticationContext.class).setLoggedInUser(admin);
        Project project = Host.component(ProjectManager.class).createProject("WEB", "Website", admin);
        // A saved filter whose query selects every issue of the project; the tests only need it to
        // exist and be visible to the logged-in admin.
        filter = Host.component(SearchRequestManager.class).create(new SearchRequest(
                JqlQueryBuilder.newBuilder().where().project(project.getId()).buildQuery(), admin, "Website work",
                "All of the website", true));
    }

    @Test
    public void h1DateTypesListTheBuiltInDatesThenTheDateCustomFieldsById() throws Exception {
        CustomFieldManager fields = Host.component(CustomFieldManager.class);
        CustomField goLive = fields.createCustomField("Go-live", null,
                fields.getCustomFieldType(SystemFieldType.DATE_PICKER), null, null, null);
        // A number field, made so the test shows that non-date custom fields are left out of the
        // list.
        fields.createCustomField("Effort", null, fields.getCustomFieldType(SystemFieldType.NUMBER), null, null, null);
        CustomField kickOff = fields.createCustomField("Kick-off", null,
                fields.getCustomFieldType(SystemFieldType.DATE_TIME), null, null, null);

        Response response = Host.create(DateTypesResource.class).getDateTypes();

        assertEquals(200, response.getStatus());
        List<String> dates = ((DateTypesResource.DateTypeCollection) response.getEntity()).getValues().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.toList());
        // The built-in date types come first in a fixed order, then the date-picker and date-time
        // fields, each keyed by its custom field id and labelled with its name.
        assertEquals(List.of("created=Created", "updated=Updated", "resolutiondate=Resolution Date",
                "duedate=Due Date", goLive.getId() + "=Go-live", kickOff.getId() + "=Kick-off"), dates);
    }

    @Test
    public void h2ValidateAcceptsASavedFilterWithRisingIntervals() {
        // This is the passing case, because "1,5,10" rises; the answer is 200 with no entity.
        Response response = resource().validate("Heat map", String.valueOf(filter.getId()), "1", "created", "1,5,10", null);

        assertEquals(200, response.getStatus());
        assertNull(response.getEntity());
    }

    @Test
    public void h2ValidateReportsAMissingOrUnknownFilterOnFilterId() {
        // Without a filter id, validation reports two errors, both on filterId, one of them "No
        // Filter Found". An id that names no saved filter gives exactly one filterId error.
        List<String> missing = errors(resource().validate("t", null, "1", "created", "1,5", null));
        assertEquals(2, missing.size());
        assertTrue(missing.contains("filterId: No Filter Found"));
        assertTrue(missing.stream().allMatch(error -> error.startsWith("filterId: ")));

        List<String> unknown = errors(resource().validate("t", "99999", "1", "created", "1,5", null));
        assertEquals(1, unknown.size());
        assertTrue(unknown.get(0).startsWith("filterId: "));
    }

    @Test
    public void h2ValidateChecksTheIntervals() {
        String filterId = String.valueOf(filter.getId());
        // Each bad intervals string yields exactly one error on intervals, and the ordinals name
        // the first value that drops. For example, in "1,2,3,4,3" the 5th value 3 is below the 4th
        // value 4. The last call shows that equal neighbours and spaces after commas are accepted.
        assertEquals(List.of("intervals: Please define the intervals"),
                errors(resource().validate("t", filterId, "1", "created", "", null)));
        assertEquals(List.of("intervals: Please only input numbers"),
                errors(resource().validate("t", filterId, "1", "created", "1,x", null)));
        assertEquals(List.of("intervals: The 2nd value must be more than or equal to the 1st value"),
                errors(resource().validate("t", filterId, "1", "created", "5,1", null)));
        assertEquals(List.of("intervals: The 5th value must be more than or equal to the 4th value"),
                errors(resource().validate("t", filterId, "1", "created", "1,2,3,4,3", null)));
        assertEquals(200, resource().validate("t", filterId, "1", "created", "1, 1,2", null).getStatus());
    }

    @Test
    public void h3GenerateWithoutTheStoredKeyAnswersWithoutABody() {
        // With no licence key stored, generate still answers 200, but with no entity.
        Response response = resource().generate("Heat map", "filter-" + filter.getId(), "1", "created");
        assertEquals(200, response.getStatus());
        assertNull(response.getEntity());
    }

    @Test
    public void h3CollectorCountsByDayIntoZeroBasedMonthKeys() throws Exception {
        ByteBuffersDirectory directory = new ByteBuffersDirectory();
        // Closing the writer at the end of the try block commits the last three documents before
        // the reader opens.
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()))) {
            writer.addDocument(doc("created", Instant.parse("2024-03-15T08:00:00Z").toEpochMilli(), "duedate", 19000));
            writer.commit(); // a second segment, so documents are found by their top-level ids
            writer.addDocument(doc("created", Instant.parse("2024-03-15T12:00:00Z").toEpochMilli(), "duedate", 19000));
            writer.addDocument(doc("created", Instant.parse("2024-03-31T23:30:00Z").toEpochMilli(), "duedate", 19024));
            // A document with neither field; both runs must skip it without adding any key.
            writer.addDocument(new Document());
        }
        ManagedIndexSearcher searcher = new ManagedIndexSearcher(DirectoryReader.open(directory));
        // The zone moves the last timestamp into another month: 2024-03-31T23:30Z is 01:30 on 1
        // April at +02:00.
        ZoneId zone = ZoneId.of("+02:00");

        Map<String, int[]> byMillis = new HashMap<>();
        // With the false flag, "created" is read as epoch milliseconds. With the true flag,
        // "duedate" is read as days since 1970-01-01, so 19000 is 8 January 2022 (18993 is 1
        // January, plus 7) and 19024 is 1 February 2022.
        searcher.search(new MatchAllDocsQuery(), new HeatMapCollector(byMillis, "created", false, zone, searcher));
        Map<String, int[]> byDays = new HashMap<>();
        searcher.search(new MatchAllDocsQuery(), new HeatMapCollector(byDays, "duedate", true, zone, searcher));

        // Keys are "month-year" with January as 0. The two 15 March documents give day 15 a count
        // of 2 under "2-2024", and the April one gives day 1 a count of 1 under "3-2024".
        assertEquals(Set.of("2-2024", "3-2024"), byMillis.keySet());
        assertArrayEquals(days(15, 2), byMillis.get("2-2024"));
        assertArrayEquals(days(1, 1), byMillis.get("3-2024")); // 23:30 UTC is 1 April at +02:00
        assertEquals(Set.of("0-2022", "1-2022"), byDays.keySet());
        assertArrayEquals(days(8, 2), byDays.get("0-2022"));
        assertArrayEquals(days(1, 1), byDays.get("1-2022"));
    }

    private static HeatMapResource resource() {
        return Host.create(HeatMapResource.class);
    }

    /**
     * Fails unless the status is 400, then writes each error as its field, a colon and its
     * message, in the collection's order.
     */
    private static List<String> errors(Response response) {
        assertEquals(400, response.getStatus());
        List<String> errors = new ArrayList<>();
        for (ValidationError error : ((ErrorCollection) response.getEntity()).getErrors()) {
            errors.add(error.getField() + ": " + error.getError());
        }
        return errors;
    }

    private static Document doc(String field, long value, String otherField, long otherValue) {
        Document doc = new Document();
        // Both values are stored as decimal text in StringFields, so the collector receives the
        // numbers as stored strings.
        doc.add(new StringField(field, String.valueOf(value), Field.Store.YES));
        doc.add(new StringField(otherField, String.valueOf(otherValue), Field.Store.YES));
        return doc;
    }

    /**
     * One slot per day of a 31-day month, with day 1 at index 0; every slot is zero except the
     * given day.
     */
    private static int[] days(int day, int count) {
        int[] days = new int[31];
        days[day - 1] = count;
        return days;
    }
}
