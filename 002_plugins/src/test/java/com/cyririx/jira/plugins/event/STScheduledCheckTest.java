/*
 * Tests the scheduled usage check and the comments that it and the comment event write, using
 * STFixture to build projects, mappings, contracts and time-logging requests. The first test
 * starts the real scheduler with the default time zone shifted so that its 2 am run falls now,
 * then waits for comments. The second publishes the query event directly after changing each
 * mapping's notify level and frequency. The third publishes comment events and checks the exact
 * comment text.
 */
package com.cyririx.jira.plugins.event;

import static org.junit.Assert.assertEquals;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.cyririx.jira.plugins.STFixture;
import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.scheduler.STSchedulerImpl;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;

/** S6 (the scheduled check, from the scheduler's start on) and S7 (comments), past the licence. */
public class STScheduledCheckTest {
    /**
     * Opening text of every comment from the scheduled run; each pair of Java escapes yields two
     * backslashes, the wiki-markup line break in the comment.
     */
    private static final String SCHEDULED = "From Scheduled Notification:\\\\ The current issue has exceeded the ";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private STFixture f;
    private STMap supMap;
    private STMap opsMap;
    private MutableIssue supContract;
    private MutableIssue pastContract;
    private MutableIssue opsContract;

    /** SUP's contract: DEMO used 12 of 10 hours; OPS's contract: WEB used 6 of 10 (warning at 50%). */
    @Before
    public void setUp() throws Exception {
        Host.reset(temp.newFolder());
        f = new STFixture(true);
        Project ops = Host.component(ProjectManager.class).createProject("OPS", "Operations", f.admin);
        // The SUP and OPS mappings warn at 80 and 50 percent respectively, both with notify 1 and
        // daily frequency.
        supMap = f.map(f.sup, "created", f.hours, 80, 1, "daily", null);
        opsMap = f.map(ops, "created", f.hours, 50, 1, "daily", null);
        supContract = f.contract(f.sup, "Current contract", 10, 10, 10.0, f.demo);
        pastContract = f.contract(f.sup, "Past contract", 30, -20, 1.0, f.demo);
        opsContract = f.contract(ops, "Operations contract", 10, 10, 10.0, f.web);
        // Two DEMO requests of 6 hours add up to 12, and the single WEB request gives 6.
        f.request(f.demo, "First", 6.0);
        f.request(f.demo, "Second", 6.0);
        f.request(f.web, "Third", 6.0);
    }

    @Test
    public void scheduledJobCommentsAtTwoOnTheContractsOverTheirLevel() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        STSchedulerImpl scheduler = Host.component(STSchedulerImpl.class);
        try {
            // A default zone whose local time is now about 02:30, so that the job's first run falls in the 2 am hour.
            int minutes = Math.floorMod(150 - LocalTime.now(ZoneOffset.UTC).get(ChronoField.MINUTE_OF_DAY), 1440);
            // Offsets above 720 minutes are replaced by the equivalent negative one, so 900
            // becomes -540 (-09:00); either way the local time is 02:30.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((minutes > 720 ? minutes - 1440 : minutes) * 60)));
            // onStop and restoring the zone sit in finally, so neither the running job nor the
            // shifted zone outlives this test even if waiting fails.
            scheduler.onStart();
            // Polls up to 100 times at 100 ms, about ten seconds, until both contracts have a
            // comment.
            for (int i = 0; i < 100 && (f.comments(supContract).isEmpty() || f.comments(opsContract).isEmpty()); i++) {
                Thread.sleep(100);
            }
        } finally {
            scheduler.onStop();
            TimeZone.setDefault(zone);
        }
        // SUP is past its maximum at 12 of 10 (120%) and gets the red text; OPS is at 60%, over
        // its 50% warning, and gets the orange text.
        assertEquals(Arrays.asList(SCHEDULED + "Maximum amount of *Hours*\\\\ *Allocated Hours* : 10.0"
                + "\\\\ *Utilised Hours* : 12.0 {color: red}*(120%)*{color}"), f.comments(supContract));
        assertEquals(Arrays.asList(SCHEDULED + "Warning level for *Hours*\\\\ *Allocated Hours* : 10.0"
                + "\\\\ *Utilised Hours* : 6.0 {color: orange}*(60%)*{color}"), f.comments(opsContract));
        assertEquals(0, f.comments(pastContract).size());
    }

    @Test
    public void notifyLevelAndFrequencyChooseWhatIsChecked() {
        // Notify 0 silences SUP even though it is past its maximum; with notify 2, OPS at 60% is
        // over only its warning and gets nothing.
        update(supMap, 0, "daily");
        update(opsMap, 2, "daily");
        check();
        assertEquals(0, f.comments(supContract).size());
        assertEquals(0, f.comments(opsContract).size());

        // With notify 2, SUP is commented because it is past its maximum.
        update(supMap, 2, "daily");
        check();
        assertEquals(1, f.comments(supContract).size());

        // Weekly mappings are checked only on Mondays and monthly ones only on the 1st, so the
        // expected counts depend on today's date.
        update(supMap, 1, "weekly");
        update(opsMap, 1, "monthly");
        check();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 2 : 1, f.comments(supContract).size());
        assertEquals(today.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : 0, f.comments(opsContract).size());
    }

    @Test
    public void commentEventAddsTheExceedOrWarningText() {
        MutableIssue request = f.request(f.demo, "Fourth", 1.0);
        EventPublisher events = Host.component(EventPublisher.class);
        // Arguments are the user, the request, the contract, the field, whether the maximum was
        // exceeded, utilised, allocated and the percentage.
        events.publish(new STAsyncCommentEvent(f.admin, request, supContract, f.hours, true, 12.5, 10, 125));
        // A new Issue with no key is written as "A newly created issue " followed by its empty
        // key, hence the double space; 200/3 shows as 66.67.
        events.publish(new STAsyncCommentEvent(f.admin, new Issue(), supContract, f.hours, false, 6, 9, 200.0 / 3));
        // With a null user, no third comment is added.
        events.publish(new STAsyncCommentEvent(null, request, supContract, f.hours, true, 12.5, 10, 125));
        List<String> comments = f.comments(supContract);
        assertEquals(Arrays.asList(
                "Issue [" + request.getKey() + "] has exceeded the Maximum amount of *Hours*\\\\ *Allocated Hours* : 10.0"
                        + "\\\\ *Utilised Hours* : 12.5 {color: red}*(125%)*{color}",
                "A newly created issue  has exceeded the Warning level for *Hours*\\\\ *Allocated Hours* : 9.0"
                        + "\\\\ *Utilised Hours* : 6.0 {color: orange}*(66.67%)*{color}"), comments);
    }

    /** What STRefresher publishes at 2 am, published here to check the rules on what is checked. */
    private void check() {
        Host.component(EventPublisher.class).publish(new STAsyncQueryEvent(f.linked, f.start, f.end, f.credits));
    }

    /**
     * Changes the mapping row and saves it, so that the next check reads the new notify level and
     * frequency.
     */
    private static void update(STMap map, int notify, String frequency) {
        map.setNotifyLevel(notify);
        map.setFrequency(frequency);
        map.save();
    }
}
