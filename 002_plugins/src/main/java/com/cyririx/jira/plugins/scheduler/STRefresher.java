/*
 * Runs as the scheduled job that starts the nightly check for exceeded support, doing work only
 * when the local clock is in hour 2. It then looks up the four ST custom fields by name and type
 * through STHelper. If all four exist, it publishes an STAsyncQueryEvent carrying them, so the
 * querying itself happens in that event's listeners. If any field is missing, it logs the missing
 * names as an error instead and publishes nothing.
 */
package com.cyririx.jira.plugins.scheduler;

import com.cyririx.jira.plugins.event.STAsyncQueryEvent;
import com.cyririx.jira.plugins.helper.STHelper;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.sal.api.scheduling.PluginJob;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class STRefresher implements PluginJob {
    private static final Logger logger = Logger.getLogger(STRefresher.class);
    private final STHelper helper;
    /**
     * Hour of day, from 0 to 23 in local time, in which execute does its work.
     */
    private final int HOUR;

    public STRefresher() {
        this.helper = new STHelper();
        this.HOUR = 2; //2am refresh
    }

    @Override
    public void execute(Map<String, Object> jobDataMap) {
        logger.setLevel(Level.INFO);

        Calendar calendar = GregorianCalendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        logger.debug("calling Execute() hour = " + hour);
        // With the one-hour interval that STSchedulerImpl starts with, one run lands in hour 2
        // each day. A longer interval can skip that hour, and a shorter one runs the check more
        // than once within it; every 30 minutes gives two runs.
        if (hour == HOUR) {
            logger.info("<=======================================");
            logger.info("Time is ripe (00). Starting checking for exceeded support at "
                    + dateFormat.format(calendar.getTime()));

            String errorMsg = "";

            CustomField projCF = helper.findCustomField("ST: Linked Project(s)", "Project Picker (multiple projects)");
            CustomField sCF = helper.findCustomField("ST: Contract Start Date", "Date Picker");
            CustomField eCF = helper.findCustomField("ST: Contract End Date", "Date Picker");
            CustomField cCF = helper.findCustomField("ST: Total Credits", "Number Field");

            //check if CF is available
            if ( projCF != null && sCF != null && eCF != null && cCF != null ) {

                // Only the event is published here, and the job thread does no issue querying
                // itself.
                EventPublisher eventPublisher =
                        ComponentAccessor.getOSGiComponentInstanceOfType(EventPublisher.class);

                //Async event...
                eventPublisher.publish(new STAsyncQueryEvent(projCF,sCF,eCF,cCF));

            } else {
                // Collects only the names of the missing fields, in a fixed order, for the error
                // message.
                ArrayList<String> reqFields = new ArrayList<String>();
                if (projCF == null)
                    reqFields.add("ST: Linked Project(s)");
                if (sCF == null)
                    reqFields.add("ST: Contract Start Date");
                if (eCF == null)
                    reqFields.add("ST: Contract End Date");
                if (cCF == null)
                    reqFields.add("ST: Total Credits");

                errorMsg = "The following fields are missing from your system: "
                        + StringUtils.join(reqFields)
                        + ". Please contact your JIRA Administrator for assistance.";
            }

            // errorMsg stays empty when all fields are found, so this error block is logged only
            // when fields were missing.
            if (!errorMsg.isEmpty()) {
                logger.error("******************** STRefresher error ********************");
                logger.error(errorMsg);
                logger.error("******************** STRefresher error ********************");
            }


            logger.info("=======================================>");
        }

    }
}
