/*
 * Checks how much of a support contract's credit the issues of its linked projects have used, and
 * reacts when the total passes the contract's allocation or its warning percentage. validateExceed
 * finds the support tracker issues that cover the current issue's project and whose contract spans
 * today. For each one it totals credit through getUtilisation, and it can return a JSON error that
 * blocks the save, publish an STAsyncCommentEvent, or do both. notifyExceed runs the same check
 * for one given tracker issue and writes the comment directly through addComment. Both paths
 * resolve custom fields by name and type through STHelper and run their searches as the
 * administrator user that STHelper returns.
 */
package com.cyririx.jira.plugins.helper;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.event.STAsyncCommentEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SortOrder;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Manage comments to support tracker issues
 */
public class NotificationHelper {
	
	private final Logger logger = Logger.getLogger(NotificationHelper.class);
	
	/**
	 * Services are resolved once, when the helper is constructed, and reused for every call.
	 */
	private final CommentManager commentManager = ComponentAccessor.getCommentManager();
	private final STHelper helper;
	private final CustomFieldManager customFieldManager;
	private final IssueManager issueManager;
	private final SearchService searchService;
	private final JqlQueryParser jqlQueryParser = ComponentAccessor.getComponentOfType(JqlQueryParser.class);
	private final EventPublisher eventPublisher;
	
	/**
	 * DecimalFormat is not thread-safe, so each thread gets its own copy. The pattern "0.##"
	 * prints at most two decimals, for example 112.5 becomes "112.5" and 83.3333 becomes "83.33".
	 */
	private static final ThreadLocal<DecimalFormat> df = ThreadLocal.withInitial(() -> new DecimalFormat("0.##"));
	
	public NotificationHelper() {
		helper = new STHelper();
		customFieldManager = ComponentAccessor.getCustomFieldManager();
		issueManager = ComponentAccessor.getIssueManager();
		searchService = ComponentAccessor.getOSGiComponentInstanceOfType(SearchService.class);
		eventPublisher = ComponentAccessor.getOSGiComponentInstanceOfType(EventPublisher.class);
	}
	
	/**
	 * Check if the validation should stop the issue creation/ update
	 * @param author 
	 * @param stMap 
	 * @param currIssue the issue being created or updated
	 * @param credit is non zero for updated and create,  0 for all other cases
	 * @param wtype - define what needs to happen when warning level is reached. 
	 * @param type - define the type of validation to execute if exceeded
	 * @return JSONObject containing an error
	 */
	public JSONObject validateExceed(ApplicationUser author, long stProj, STMap stMap, Issue currIssue, String wtype, String type, double credit) {
		
		logger.debug("warning validation type ["+wtype+"] and exceed validation type ["+type+"] if exceed for stProj = "+stProj+" for currIssue = "+currIssue.getKey()+" with credit = "+credit);
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			// Each field must match both its name and its field type name; a null here sends
			// control to the final branch, which reports every missing field at once.
			CustomField projCF = helper.findCustomField(helper.LINKEDPROJECTS,"Project Picker (multiple projects)");
			CustomField sCF = helper.findCustomField(helper.CONTRACTSTARTDATE,"Date Picker");
			CustomField eCF = helper.findCustomField(helper.CONTRACTENDDATE,"Date Picker");
			CustomField cCF = helper.findCustomField(helper.CREDITS,"Number Field");
			
			if (projCF != null && sCF !=null && eCF != null && cCF != null) {
				
				String dateId = stMap.getDateId();
				String numberId = stMap.getNumberId();
				String jql = stMap.getJql();
				double warning = stMap.getWarningLevel();
				
				boolean dateFound = false;
				CustomField refDateCF = null;
				// These four built-in date keywords need no custom field, so refDateCF stays null
				// and getUtilisation chooses the matching built-in date clause instead.
				if (dateId.equals("created")||dateId.equals("due")||dateId.equals("resolution")||dateId.equals("updated")) {
					dateFound = true;
				}else{
					// Any other dateId is looked up as a custom field id.
					refDateCF = customFieldManager.getCustomFieldObject(dateId);
					if (refDateCF != null) {
						dateFound = true;
					}
				}
				CustomField refNumCF = customFieldManager.getCustomFieldObject(numberId);
				// Only one configuration error is reported, with the date field checked before the
				// number field.
				if (!dateFound) {
					jsonObject.put("error", "Unable to find the reference date field: "+dateId+". Please contact you JIRA administrator for assistance.");
				}else if (refNumCF == null) {
					jsonObject.put("error", "Unable to find the reference number field: "+numberId+". Please contact you JIRA administrator for assistance.");
				}else {
			
					Project project = currIssue.getProjectObject();
					Date today = helper.today();
					JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
					
					// Selects tracker issues in project stProj whose linked-projects field holds
					// the current issue's project id, whose status is "tracking", and whose
					// contract start is on or before today and end on or after today. Because
					// today is truncated to midnight, a contract ending today still matches.
					jqlQueryBuilder.where().project(stProj).and().customField(projCF.getIdAsLong())
					.eq(project.getId()).and().status(helper.TRACKING).and()
					.addDateCondition(helper.CONTRACTSTARTDATE, Operator.LESS_THAN_EQUALS, today).and()
					.addDateCondition(helper.CONTRACTENDDATE, Operator.GREATER_THAN_EQUALS, today);
		
					// Contracts are visited oldest start first; a stop message is only written
					// when none is set yet, so the earliest exceeded contract supplies the
					// blocking message.
					Query query = jqlQueryBuilder.orderBy().add(helper.CONTRACTSTARTDATE, SortOrder.ASC).buildQuery();
			
					logger.debug("@@ executing query - ["+query+"]");
			
					// Searching as the administrator makes the result independent of the author's
					// permissions, and the unlimited filter returns every match.
					SearchResults searchResults = searchService.search(helper.getAdminUser(), query,
					                PagerFilter.getUnlimitedFilter());
				
					List<Issue> supportContractList = searchResults.getResults();
									
					for (Issue stIssue : supportContractList) {
			
						logger.debug("ST issue found : " + stIssue.getKey());
					
						Object projObj = stIssue.getCustomFieldValue(projCF);
					
						Object startObj = stIssue.getCustomFieldValue(sCF);
					
						Object endObj = stIssue.getCustomFieldValue(eCF);
					
						Object creditObj = stIssue.getCustomFieldValue(cCF);
					
						if (projObj != null && startObj != null && endObj != null && creditObj != null) {
					
							// The casts rely on the field types that findCustomField matched: the
							// project picker yields project id strings, the date pickers yield
							// Timestamps and the number field yields a Double.
							@SuppressWarnings("unchecked")
							Collection<String> linkedProjs = (Collection<String>) projObj;
						
							Timestamp startContract = (Timestamp) startObj;
						
							Timestamp endContract = (Timestamp) endObj;
					
							Double allocatedCredit = (Double) creditObj;
					
							Date startDate = new Date(startContract.getTime());
						
							Date endDate = new Date(endContract.getTime());
						
							// Passing credit adds the value of the issue being saved, and passing
							// currIssue keeps its stored copy out of the search, so it is counted
							// once.
							double utilisation = getUtilisation(linkedProjs, dateId, refDateCF, startDate, endDate, refNumCF, jql, credit, currIssue);
						
							// For example, utilisation 45 against allocatedCredit 40 gives 112.5.
							double percent = utilisation/allocatedCredit*100;
						
							logger.debug("utilisation = "+utilisation+" and percentage = "+percent);
						
							// Exceeding is tested on absolute credit and the warning on percent,
							// and the two branches exclude each other. With 40 allocated and
							// warning 80, a total of 35 (87.5%) takes the warning branch, while 41
							// takes the exceeded branch.
							if (utilisation > allocatedCredit) {
							
								logger.debug("Utilisation exceeded for type "+type);
							
								// A type may hold both "email" and "stop". The email test ignores
								// case, but the stop test is case-sensitive.
								if (type.toLowerCase().contains("email")) {
								
									eventPublisher.publish(new STAsyncCommentEvent(author,currIssue,stIssue,refNumCF,true,utilisation,allocatedCredit,percent));									

								}
							
								if ((type.contains("stop") && !jsonObject.has("error"))) {
									String errorMsg = "The current issue has exceeded the allocated ["+refNumCF.getName()+"]: "+utilisation+"/"+allocatedCredit+" ("+df.get().format(percent)+"%)"+
											" - Refer to "+stIssue.getKey()+" or contact your JIRA Administrators for assistance";
									jsonObject.put("error",errorMsg);
								}
							
							}else if (percent > warning && !wtype.equals("none")) {
						
								logger.debug("Warning level exceeded for type "+wtype);
							
								if (wtype.toLowerCase().contains("email")) {
								
									eventPublisher.publish(new STAsyncCommentEvent(author,currIssue,stIssue,refNumCF,false,utilisation,allocatedCredit,percent));
								}
							
								if ((wtype.contains("stop") && !jsonObject.has("error"))) {
									String errorMsg = "The current issue has exceeded the warning level allocated for ["+refNumCF.getName()+"]: "+utilisation+"/"+allocatedCredit+" ("+df.get().format(percent)+"%)"+
											" - Refer to "+stIssue.getKey()+" or contact your JIRA Administrators for assistance";
									jsonObject.put("error",errorMsg);
								}
							
							}
					
						}else{
							// Names the first missing value, checked in the order projects, start,
							// end, credits. This error is written whether or not an error is
							// already present.
							String errorMsg;
							if (projObj == null) {
								errorMsg = "The "+helper.LINKEDPROJECTS+" custom field is null in issue: "+stIssue.getKey();
							}else if (startObj == null) {
								errorMsg = "The "+helper.CONTRACTSTARTDATE+" custom field is null in issue: "+stIssue.getKey();
							}else if (endObj == null) {
								errorMsg = "The "+helper.CONTRACTENDDATE+" custom field is null in issue: "+stIssue.getKey();
							}else {
								errorMsg = "The "+helper.CREDITS+" custom field is null in issue: "+stIssue.getKey();
							}
							jsonObject.put("error",errorMsg+". Please contact you JIRA administrator for assistance.");
						}
				
					}
				}
			}else {
				// Gathers the name of every field that was not found, not just the first one.
				ArrayList<String> reqFields = new ArrayList<String>();
				if (projCF == null) {
					reqFields.add(helper.LINKEDPROJECTS);
				}
				if (sCF == null) {
					reqFields.add(helper.CONTRACTSTARTDATE);
				}
				if (eCF == null) {
					reqFields.add(helper.CONTRACTENDDATE);
				}
				if (cCF == null) {
					reqFields.add(helper.CREDITS);
				}
				String errorMsg = "The following fields are missing from your system: "+StringUtils.join(reqFields)+". Please contact your JIRA Administrator for assistance.";
				jsonObject.put("error",errorMsg);
			}
			
			
		} catch (JSONException e) {
			logger.error("JSON exception: "+e);
			
		} catch (SearchException e) {
			logger.error("Search exception: "+e);
			
		}
		
		
		// An object without an "error" key means the save is not blocked.
		return jsonObject;
	}
	
	/**
	 * Normal case when there are issue to check if warning has been exceeded
	 * @param stIssue
	 * @param projCF
	 * @param sCF
	 * @param eCF
	 * @param cCF
	 * @param refNumCF
	 * @param dateId - the date reference for the query
	 * @param refDateCF - the custom field date for the date reference
	 * @param notifyLevel - 0 disables the comments, 2 skips the warning level comment
	 * @param warning
	 * @param jql
	 */
	public void notifyExceed(ApplicationUser author,Issue stIssue,CustomField projCF, CustomField sCF, CustomField eCF, CustomField cCF, CustomField refNumCF, String dateId, CustomField refDateCF, int notifyLevel, double warning, String jql) {
		
		Object projObj = stIssue.getCustomFieldValue(projCF);
		
		Object startObj = stIssue.getCustomFieldValue(sCF);
		
		Object endObj = stIssue.getCustomFieldValue(eCF);
		
		Object creditObj = stIssue.getCustomFieldValue(cCF);
		
		if (projObj != null && startObj != null && endObj != null && creditObj != null) {
		
			@SuppressWarnings("unchecked")
			Collection<String> linkedProjs = (Collection<String>) projObj;
			
			Timestamp startContract = (Timestamp) startObj;
			
			Timestamp endContract = (Timestamp) endObj;
		
			Double allocatedCredit = (Double) creditObj;
		
			Date startDate = new Date(startContract.getTime());
			
			Date endDate = new Date(endContract.getTime());
			
			// Credit 0 and a null current issue mean only issues already stored are summed.
			double utilisation = getUtilisation(linkedProjs, dateId, refDateCF, startDate, endDate, refNumCF, jql, 0, null);
			
			double percent = utilisation/allocatedCredit*100;
			
			logger.debug("notification level = "+notifyLevel);
			
			// notifyLevel 0 suppresses both comments, 2 keeps only the exceeded comment, and any
			// other positive value allows both.
			if (utilisation > allocatedCredit && notifyLevel > 0) {
				
				// A null current issue gives the comment its scheduled-notification wording.
				addComment(author,null,stIssue,refNumCF,true,utilisation,allocatedCredit,percent);
							
			}else if (percent > warning && notifyLevel > 0 && notifyLevel != 2) {
				
				addComment(author,null,stIssue,refNumCF,false,utilisation,allocatedCredit,percent);
							
			}
			
		}else{
			String errorMsg;
			if (projObj == null) {
				errorMsg = "The "+helper.LINKEDPROJECTS+" custom field is null in issue: "+stIssue.getKey();
			}else if (startObj == null) {
				errorMsg = "The "+helper.CONTRACTSTARTDATE+" custom field is null in issue: "+stIssue.getKey();
			}else if (endObj == null) {
				errorMsg = "The "+helper.CONTRACTENDDATE+" custom field is null in issue: "+stIssue.getKey();
			}else {
				errorMsg = "The "+helper.CREDITS+" custom field is null in issue: "+stIssue.getKey();
			}
			// Incomplete tracker issues are only logged; no comment is added.
			logger.error(errorMsg);
		}
	}

	/**
	 * Assume calling criteria has all the pre-condition to make sure that the custom fields exists
	 * @param projectIds
	 * @param dateId - identification of the date field to be compared
	 * @param refDateCF - if not null it will be used for search. Otherwise it uses the built in date fields: created, due, etc...
	 * @param startDate
	 * @param endDate
	 * @param refNumCF
	 * @param jql - can be null of empty to be ignored otherwise just append this condition to the main query
	 * @param credit - starting amount added to the total
	 * @param currIssue: if non null, it will not include comparison with itself
	 * @return the total credit used
	 */
	private double getUtilisation(Collection<String> projectIds, String dateId, CustomField refDateCF, Date startDate, Date endDate, CustomField refNumCF, String jql, double credit, Issue currIssue) {
		
		logger.debug("Looking for related requests for project id ["+projectIds+"] in the period "+startDate+" to "+endDate);
		
		List<Issue> linkedRequestsList = null;
		JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
		
		// Each where().and() call below appends another condition to this same clause, so the
		// project and non-empty number conditions always apply.
		jqlQueryBuilder.where().project().inStrings(projectIds).and().customField(refNumCF.getIdAsLong()).isNotEmpty();
		// An issue still being created has no key, so nothing is excluded for it.
		if (currIssue != null && currIssue.getKey() != null) {
			jqlQueryBuilder.where().and().issue().notEq(currIssue.getKey());
		}
		
		// Limits matches to the contract period on the chosen date field.
		if (refDateCF == null) {
			if (dateId.equals("created")) {
				jqlQueryBuilder.where().and().createdBetween(startDate, endDate);
			}else if (dateId.equals("due")) {
				jqlQueryBuilder.where().and().dueBetween(startDate, endDate);
			}else if (dateId.equals("resolution")) {
				jqlQueryBuilder.where().and().resolutionDateBetween(startDate, endDate);
			}else if (dateId.equals("updated")) {
				jqlQueryBuilder.where().and().updatedBetween(startDate, endDate);
			}
		}else{
			jqlQueryBuilder.where().and().addDateRangeCondition(refDateCF.getName(), startDate, endDate);
		}
		// Extra JQL is parsed and wrapped in parentheses so its own OR terms stay inside the AND.
		// If parsing fails, the condition is logged and left out.
		if (jql != null && !jql.isEmpty()) {
			try {
				Query extraCond = jqlQueryParser.parseQuery(jql);
				jqlQueryBuilder.where().and().sub().addClause(extraCond.getWhereClause()).endsub();
			} catch (JqlParseException e) {
				logger.error("unable to add extra JQL => "+jql);
			}
		}
		
		Query query = null;
		// Ordering follows the same date field; it has no effect on the sum.
		if (refDateCF == null) {
			if (dateId.equals("created")) {
				query = jqlQueryBuilder.orderBy().createdDate(SortOrder.ASC).buildQuery();
			}else if (dateId.equals("due")) {
				query = jqlQueryBuilder.orderBy().dueDate(SortOrder.ASC).buildQuery();
			}else if (dateId.equals("resolution")) {
				query = jqlQueryBuilder.orderBy().resolutionDate(SortOrder.ASC).buildQuery();
			}else if (dateId.equals("updated")) {
				query = jqlQueryBuilder.orderBy().updatedDate(SortOrder.ASC).buildQuery();
			}
		}else{
			query = jqlQueryBuilder.orderBy().addSortForFieldName(refDateCF.getId(), SortOrder.ASC, true).buildQuery();
		}
		
		logger.debug("@@ executing query - ["+query+"]");
			
		// If the search fails, the list stays null and the total equals the starting credit.
		try {
			SearchResults searchResults = searchService.search(helper.getAdminUser(), query, PagerFilter.getUnlimitedFilter());
			linkedRequestsList = searchResults.getResults();
			logger.debug("###### linkedRequestsList result size = "+linkedRequestsList.size());
		} catch (SearchException sex) {
			logger.error("Error executing search ["+query+"]", sex);
		}
		
		// For example, starting credit 5 with matches holding 10 and 20 returns 35.
		double totalCreditUsed = credit;
		if (linkedRequestsList != null && !linkedRequestsList.isEmpty()) {
			for (Issue  currentRequest : linkedRequestsList) {
				// The isNotEmpty condition on this field is what guarantees a value to unbox.
				double creditUsed = (Double) currentRequest.getCustomFieldValue(refNumCF);
				totalCreditUsed = totalCreditUsed + creditUsed;
			}
		}
				
		return totalCreditUsed;
	}
	
	/**
	 * Add the comment
	 * @param author
	 * @param currIssue
	 * @param stIssue
	 * @param refNumField
	 * @param exceed
	 * @param utilisation
	 * @param allocated
	 * @param percent
	 */
	public void addComment(ApplicationUser author, Issue currIssue, Issue stIssue, CustomField refNumField, boolean exceed, double utilisation, double allocated, double percent) {
		
		logger.debug("addComment to issue -- "+stIssue+" for exceed? = "+exceed+" and percent = "+percent);
		
		// Exceeded comments say "Maximum amount of" in red, and warnings say "Warning level for"
		// in orange.
		String numField = refNumField.getName();
		String level = "Maximum amount of";
		String color = "red";
		if (!exceed) {
			level = "Warning level for";
			color = "orange";
		}
		// In Java source this is two backslashes, which Jira wiki markup renders as a line break.
		// It is used when the comment comes from notifyExceed rather than from a specific issue.
		String issue = "From Scheduled Notification:\\\\ The current issue";
		if (currIssue != null) {
			issue = "Issue ["+currIssue.getKey()+"]";
			if (currIssue.getKey() == null) {
				//this is a new issue
				logger.debug("****** create issue's project = "+currIssue.getProjectObject());
				issue = "A newly created issue ";
			}
		}
		// For example: "Issue [X-1] has exceeded the Maximum amount of *Hours*", followed by the
		// allocated and utilised lines, with the percentage in colour.
		String body = issue +" has exceeded the "+level+" *"+numField+"*";
		body = body + "\\\\ *Allocated "+numField+"* : " + allocated; 
		body = body + "\\\\ *Utilised "+numField+"* : " + utilisation +" {color: "+ color +"}*("+df.get().format(percent) +"%)*{color}";
		
		// Without an author no comment is written, although the body has already been built.
		if (author != null) {
			logger.debug("author found -- ["+author+"] adding comment to issue "+ stIssue.getKey());
			// The issue is reloaded by id to obtain a MutableIssue, and the comment is created
			// with event dispatch turned on.
			MutableIssue editIssue = issueManager.getIssueObject(stIssue.getId());
			commentManager.create(editIssue, author, body, true);
		}
	}
}
