/*
 * Handles three event types from the Jira event bus; Spring builds the bean, which registers
 * itself after construction and unregisters on destroy. A project creation event inserts an STMap
 * row, and a comment event goes straight to NotificationHelper.addComment. A licensed query event
 * runs loopSTProj, which reads every valid STMap row and skips rows not due today. For each
 * remaining row it resolves the reference fields, then searches that project's tracking issues
 * whose contract covers today and passes each one to NotificationHelper.notifyExceed.
 */
package com.cyririx.jira.plugins.event;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.helper.NotificationHelper;
import com.cyririx.jira.plugins.helper.STHelper;
import com.cyririx.jira.plugins.util.PluginValidation;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SortOrder;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * A asynchronous listener that listen for the event.
 */
public class STAsyncEventListenerImpl implements STAsyncEventListener, InitializingBean, DisposableBean {
	private final Logger logger = Logger.getLogger(STAsyncEventListenerImpl.class);
	private final EventPublisher eventPublisher;
	private final ActiveObjects ao;
	private final CustomFieldManager customFieldManager;
	private final SearchService searchService;
	private final UserManager userManager;
    private final NotificationHelper notificationHelper;
    private final STHelper helper;
    private final PluginValidation pluginValidation;

    /**
     * applicationProperties and licenseManager serve only to build the PluginValidation that gates
     * onQueryEvent; the two helpers are created here rather than injected.
     */
    public STAsyncEventListenerImpl(
    		EventPublisher eventPublisher,
    		ActiveObjects ao,
    		CustomFieldManager customFieldManager,
    		SearchService searchService,
    		UserManager userManager,
    		ApplicationProperties applicationProperties,
            PluginLicenseManager licenseManager
    ) {
        this.eventPublisher = eventPublisher;
	    this.ao = ao;
        this.customFieldManager = customFieldManager;
        this.searchService = searchService;
        this.userManager = userManager;
        this.notificationHelper = new NotificationHelper();
        this.helper = new STHelper();
        this.pluginValidation = new PluginValidation(applicationProperties, licenseManager);
        logger.debug("%%%%%%%%%%%%%% STAsyncEventListenerImpl initialised");
    }

    /**
     * Stops delivery to this bean once Spring destroys it, matching the registration in
     * afterPropertiesSet.
     */
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }
    
	@EventListener
	public void onQueryEvent(STAsyncQueryEvent queryEvent) {
		// Only the query run is gated on the license; comment and create events are handled
		// without that check.
		if (queryEvent != null && this.pluginValidation.isLicensed()) {
			logger.debug("The following asynchronous issue event was published : " + queryEvent.toString() + " on Thread "+Thread.currentThread().getName());
			loopSTProj(queryEvent.getProjCF(), queryEvent.getsCF(), queryEvent.geteCF(), queryEvent.getcCF());
		}
		else
			logger.info("No license found -- Scheduled job will not continue");
    }
	
	@EventListener
	public void onCommentEvent(STAsyncCommentEvent commentEvent) {
		if (commentEvent != null) {
			logger.debug("The following asynchronous issue event was published : " + commentEvent.toString() + " on Thread "+Thread.currentThread().getName());
			// Arguments follow the event constructor's order, so a new field on
			// STAsyncCommentEvent must be added in both places.
			this.notificationHelper.addComment(commentEvent.getAuthor(), commentEvent.getCurrIssue(), commentEvent.getStIssue(), commentEvent.getRefNumField(), commentEvent.getExceed(), 
					commentEvent.getUtilisation(), commentEvent.getAllocated(), commentEvent.getPercent());
		}
    }
	
	@EventListener
	public void onCreateEvent(STAsyncProjCreateEvent createEvent) {
		if (createEvent != null) {
			// Keys are the STMap column names, and only these three are set; a row stored with
			// VALID false is never picked up by loopSTProj's query.
			Map<String, Object> m = new HashMap<String, Object>();
		    m.put("PROJ_ID", createEvent.getProjId());
		    m.put("PROJ_NAME", createEvent.getProjName());
		    m.put("VALID", createEvent.getValid());
		    ao.create(STMap.class, m);
		}
    }
	
    private void loopSTProj(CustomField projCF, CustomField sCF, CustomField eCF, CustomField cCF) {
	    // The elapsed time is logged at debug level at the end, whether or not an error message
	    // was recorded.
	    long startTime = System.currentTimeMillis();
	    String errorMsg = "";
	    try {
	    	// Check whether today is Monday or the first day of the month
		    Calendar calendar = Calendar.getInstance();
		    boolean isMonday = helper.isMonday(calendar);
		    boolean isFirstDayofMonth = helper.isFirstDayofMonth(calendar);
		    logger.debug("isMonday? "+isMonday+" and isFirstDayofMonth? "+isFirstDayofMonth);
			
			// The helper's admin user is looked up again by name through UserManager; that
			// looked-up user becomes the comment author, while the helper's own user runs the
			// searches.
			ApplicationUser adminUser = helper.getAdminUser();
			ApplicationUser author = userManager.getUserByName(adminUser.getName());
			
			// Loop through ST projects
			STMap[] stMaps = ao.find(STMap.class, Query.select().where("PROJ_ID IS NOT NULL AND VALID = ?", true));
		    for (STMap stMap : stMaps) {
		    	String frequency = stMap.getFrequency();
		    	boolean toCheck = true;
		    	// Any frequency other than weekly or monthly is checked on every run; for example,
		    	// a weekly row on a Tuesday and a monthly row on the 15th are both skipped.
		    	if (frequency.equals("weekly") && !isMonday)
		    		toCheck = false;
		    	else if (frequency.equals("monthly") && !isFirstDayofMonth)
		    		toCheck = false;
		    	
		    	// Only check if the frequency requires the checking for today
		    	if (toCheck) {
			    	long stProj = stMap.getProjId();
			    	String dateId = stMap.getDateId();
			    	String numberId = stMap.getNumberId();
			    	String jql = stMap.getJql();
			    	double warning = stMap.getWarningLevel();
			    	int notifyLevel = stMap.getNotifyLevel();
			    	
		    		boolean dateFound = false;
			    	CustomField refDateCF = null;
			    	// These four names are built-in issue dates, so no custom field lookup is done
			    	// and refDateCF stays null. Any other id must resolve to a custom field, and
			    	// notifyExceed receives both dateId and refDateCF.
			    	if (dateId.equals("created") || dateId.equals("due") || dateId.equals("resolution") || dateId.equals("updated")) {
		    			dateFound = true;
		    		} else {
		    			refDateCF = this.customFieldManager.getCustomFieldObject(dateId);
		    			if (refDateCF != null) {
		    				dateFound = true;
		    			}
		    		}
	    			CustomField refNumCF = this.customFieldManager.getCustomFieldObject(numberId);
	    			
	    			// A missing date or number field skips only this project; the loop continues
	    			// with the next row.
	    			if (!dateFound)
	    				errorMsg = "Unable to find the reference date field: "+dateId;
	        		else if (refNumCF == null)
	    				errorMsg = "Unable to find the reference number field: "+numberId;
	    			else {
	    				Date today = helper.today();
		        		// Only get tracking ST whose contract period covers today
		        		JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
		        		// Matches this project's issues in status tracking whose contract starts
		        		// on or before today and ends on or after today, earliest start first; a
		        		// contract from the 1st to the 31st matches on the 15th and on both
		        		// boundary days.
		        		jqlQueryBuilder.where().project(stProj).and().status("tracking")
		        				.and().addDateCondition("ST: Contract Start Date", Operator.LESS_THAN_EQUALS, today).and().addDateCondition("ST: Contract End Date", Operator.GREATER_THAN_EQUALS, today);
		        		JqlOrderByBuilder orderByBuilder = jqlQueryBuilder.orderBy();
		        		com.atlassian.query.Query query = orderByBuilder.add("ST: Contract Start Date", SortOrder.ASC).buildQuery();
		        		
		        		logger.debug("@@ executing query - ["+query+"]");
		
		        		// The unlimited pager returns every match in one call, and each issue then
		        		// gets its own notifyExceed call on this same thread.
		        		SearchResults searchResults = searchService.search(helper.getAdminUser(), query, PagerFilter.getUnlimitedFilter());
		        		List<Issue> supportContractList = searchResults.getResults();
		        		for (Issue stIssue : supportContractList) {
		                    this.notificationHelper.notifyExceed(author, stIssue, projCF, sCF, eCF, cCF, refNumCF, dateId, refDateCF, notifyLevel, warning, jql);
		        		}
	    			}
		    	}
            }
		} catch (SearchException e) {
			// The try encloses the whole loop, so a search failure in one project ends processing
			// of all later projects in this run.
			errorMsg = "Search exception: "+e;
		}

        // An empty message means no lookup or search error occurred; otherwise only the last
        // message written is logged.
        if (!errorMsg.isEmpty()) {
        	logger.error("******************** STRefresher error ********************");
        	logger.error(errorMsg);
        	logger.error("******************** STRefresher error ********************");
        }
        
        long endTime = System.currentTimeMillis();
        logger.debug("The daily looping through of exceeded ST took -> "+(endTime-startTime)+" milliseconds");
        logger.debug("=======================================>");
 	}
}
