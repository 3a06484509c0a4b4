/*
 * Holds the field names, status name and project-setup names that the support-tracker code shares,
 * along with small utilities. It can truncate the current date to midnight, test a calendar for
 * Monday or the first of the month, find a custom field by name and type, and pick an
 * administrator user. Nothing is cached across calls except the formatter and the custom field
 * manager held by each instance.
 */
package com.cyririx.jira.plugins.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

public class STHelper {
	
	/**
	 * The field constants are exact custom field names that findCustomField looks up, so they must
	 * match the names configured in Jira.
	 */
	public final String LINKEDPROJECTS = "ST: Linked Project(s)";
	public final String CONTRACTSTARTDATE = "ST: Contract Start Date";
	public final String CONTRACTENDDATE = "ST: Contract End Date";
	public final String CREDITS = "ST: Total Credits";
	public final String SUPPORT_TRACKER = "Support Tracker";
	public final String SUPPORT_TRACKER_CATEGORY = SUPPORT_TRACKER +" Projects";
	public final String STPROJECTCATEGORYDESC = "Projects that track the support allocated to other projects";
	public final String SUPPORT_TRACKER_FIELD_CONFIG = SUPPORT_TRACKER +" Field Configuration";
	public final String SUPPORT_TRACKER_FIELD_CONFIG_SCHEME = SUPPORT_TRACKER_FIELD_CONFIG + " Scheme";
	public final String SUPPORT_TRACKER_ISSUE_SCREEN_SCHEME = SUPPORT_TRACKER +" Issue Type Screen Scheme";
	public final String SUPPORT_TRACKER_SCREEN_SCHEME = SUPPORT_TRACKER +" Screen Scheme";
	public final String SUPPORT_TRACKER_VIEW_SCREEN = SUPPORT_TRACKER +" Screen";
	/**
	 * The workflow status name that a tracker issue must have to be counted in validateExceed's
	 * search.
	 */
	public final String TRACKING = "tracking";
	
	/** The date formatter. */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private static final Logger logger = Logger.getLogger(STHelper.class);
	
	private final CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
	
    /**
     * Formatting to "yyyy-MM-dd" and parsing back drops the time, so 14:30 today becomes 00:00
     * today in the default time zone. If parsing fails, the current time is returned with its time
     * part kept.
     */
    public Date today() {
    	Date today = new Date();
		try {
			today = dateFormat.parse(dateFormat.format(new Date()));
		} catch (ParseException e) {
			logger.error("Date parsing exception: "+e);
		}
    	return today;
    }
    
    /**
     * Return true if the given calendar's day is Monday
     * @param calender is the current calender to be used
     * @return boolean
     */
    public boolean isMonday(Calendar calender) {
    	// A null calendar gives false instead of throwing.
    	if (calender == null) {
    		return false;
    	}
        return calender.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }
    
    /**
     * Return true if first day of Month
     * @param calender is the current calender to be used
     * @return boolean
     */
    public boolean isFirstDayofMonth(Calendar calender) {
    	if (calender == null) {
    		return false;
    	}
    	int dayOfMonth = calender.get(Calendar.DAY_OF_MONTH);
        return dayOfMonth == 1; 
    }
	
	/**
	 * Several fields can share a name, so the first one whose type name matches, ignoring case, is
	 * returned. The result is null when none match.
	 */
	public CustomField findCustomField(String fieldName,String fieldType) {
		CustomField customField = null;
		Collection<CustomField> customFields = customFieldManager.getCustomFieldObjectsByName(fieldName);
		if (customFields != null) {
			for (CustomField cf : customFields) {
				if (cf.getCustomFieldType().getName().equalsIgnoreCase(fieldType)) {
					customField = cf;
					break;
				}
			}
		}
		return customField;
	}
	
	/**
	 * Returns the first member of the "jira-administrators" group in the collection's iteration
	 * order, or null if the group is empty; callers pass the result straight to the search
	 * service.
	 */
	public ApplicationUser getAdminUser() {
		ApplicationUser adminUser = null;
		GroupManager groupManager = ComponentAccessor.getGroupManager();
		Collection<ApplicationUser> adminUsers = groupManager.getUsersInGroup("jira-administrators");
		if (adminUsers != null && adminUsers.size() > 0) {
			adminUser = adminUsers.iterator().next();
		}else{
			logger.error("Cannot even find a user from jira-administrators user group");
		}
		return adminUser;
	}
}
