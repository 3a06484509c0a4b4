/*
 * Serves two JSON reports for support tracker projects through POST endpoints under /report. The
 * maintenance-period endpoint lists the Support Tracker issues in tracking status that link a
 * given project, each labelled with its contract dates. The support-tracker endpoint takes one of
 * those issue ids and compares the contract's allocated credits with the credits used by the
 * linked projects' issues in the contract window. Both endpoints check the logged-in user's browse
 * permission first. Both reports then read the single valid STMap row of the support tracker
 * project, which names the date field, number field and extra JQL that drive the report. Problems
 * in the data are returned under an "error" key in the JSON, not as an HTTP error.
 */
package com.cyririx.jira.plugins.rest;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.helper.STHelper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/report")
public class ReportRestResource {

    private final Logger logger = Logger.getLogger(ReportRestResource.class);

    private final ActiveObjects ao;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    private final STHelper helper;
    private final CustomFieldManager customFieldManager;
    private final IssueManager issueManager;
    private final SearchService searchService;
    private final JqlQueryParser jqlQueryParser;

    /**
     * Resolved by name and field type once, at construction; any of them may be null, so each
     * report checks all four before use and reports the first missing one.
     */
    private final CustomField creditCF;
    private final CustomField linkedProjectCF;
    private final CustomField contractStartDateCF;
    private final CustomField contractEndDateCF;
    /**
     * Used as the searching user when listing maintenance periods, so that list reflects what
     * adminUser can see rather than the caller.
     */
    private final ApplicationUser adminUser;

    /**
     * Formats contract start and end dates and each request's reference date as year-month-day,
     * without a time part.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * JSON keys shared by getUtilisation, which writes them, and getProjectInfo, which copies
     * their values into its own result.
     */
    private final String ALLOCATED = "allocated";
    private final String UTILISED = "utilised";
    private final String MAP = "map";

    /**
     * Keeps the injected services and resolves the four report custom fields and the admin user
     * through STHelper; the fields are final, so one that cannot be found stays null for the life
     * of this instance.
     */
    public ReportRestResource(ActiveObjects ao, JiraAuthenticationContext jiraAuthenticationContext,
            PermissionManager permissionManager, ProjectManager projectManager, CustomFieldManager customFieldManager,
            IssueManager issueManager, SearchService searchService, JqlQueryParser jqlQueryParser){
        this.ao = ao;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.customFieldManager = customFieldManager;
        this.issueManager = issueManager;
        this.searchService = searchService;
        this.jqlQueryParser = jqlQueryParser;

        helper = new STHelper();
        linkedProjectCF = helper.findCustomField("ST: Linked Project(s)", "Project Picker (multiple projects)");
        contractStartDateCF = helper.findCustomField("ST: Contract Start Date", "Date Picker");
        contractEndDateCF = helper.findCustomField("ST: Contract End Date", "Date Picker");
        creditCF = helper.findCustomField("ST: Total Credits", "Number Field");
        adminUser = helper.getAdminUser();
    }

    /**
     * Returns the selectable maintenance periods of support tracker project stProj that link
     * projectId, as built by getMaintenancePeriod. A missing user, an unknown project and a lack
     * of browse permission on stProj each answer 401 with no body.
     */
    @POST
    @Path("/maintenancePeriod")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSTMaintenancePeriod(@FormParam("stProj") String stProj, @FormParam("projectId") long projectId){

        logger.debug("calling getSTMaintenancePeriod() with projId [" + stProj + "]");

        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();

        // stProj arrives as text and must hold a numeric project id, because Long.valueOf throws
        // NumberFormatException otherwise.
        Long stId = Long.valueOf(stProj);
        Project stProject = projectManager.getProjectObj(stId);

        if(currentUser == null){
            logger.error("currentUser is null");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if(stProject == null){
            logger.error("ST Project is null");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // make sure the current user has browse rights on the project
        boolean hasPermission = permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, stProject, currentUser);

        if (!hasPermission){
            logger.error("Current user [" + currentUser + "] does not have browse permission for [" + stProject + "]");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } else {

            return Response.ok(getMaintenancePeriod(stId, projectId).toString()).build(); 
        }
    }

    /**
     * Builds the utilisation report for projectId over the contract held by Support Tracker issue
     * id maintenancePeriod. Browse permission is checked on projectId only; the support tracker
     * project is reached later through the issue.
     */
    @POST
    @Path("/supporttracker")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSupportUtilisationReport(@FormParam("projectId") long projectId, @FormParam("maintenancePeriod") long maintenancePeriod){

        logger.debug("calling getSupportUtilisationReport() with projectKey [" + projectId + "] and maintenance Period [" + maintenancePeriod + "]");

        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        Project currentProject = projectManager.getProjectObj(projectId);

        if(currentUser == null){
            logger.error("currentUser is null");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if(currentProject == null){
            logger.error("current Project is null");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // make sure the current user has browse rights on the project
        boolean hasPermission = permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, currentProject, currentUser);

        if (!hasPermission){
            logger.error("Current user [" + currentUser + "] does not have browse permission for [" + currentProject + "]");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } else {

            return Response.ok(getProjectInfo(projectId, maintenancePeriod).toString()).build(); 
        }
    }

    /**
     * Gives a project as an object holding its id and a display label in the form [KEY] Name.
     */
    private JSONObject stMapToJSON(Project stProj){
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("projid", stProj.getId());
            jObj.put("projName", "[" + stProj.getKey() + "] " + stProj.getName());
        } catch (JSONException jex){
            logger.debug("This should not happen", jex);
        }
        return jObj;
    }

    /**
     * Returns {"range": [...]} with one entry per candidate contract, or {"error": msg} when a
     * report field, the mapping or a reference field is missing. The mapping's date and number
     * fields are only checked for existence here, so a period is offered only when the mapping
     * also passes the same checks in getProjectInfo.
     */
    private JSONObject getMaintenancePeriod(long stProj, long projectId){

        JSONObject result = new JSONObject();

        String errorMsg = null;
        JqlQueryBuilder jqlQueryBuilder;
        Query query = null;
        List<Issue> supportContractList;

        try {

            logger.debug("Looking for support contract for project id [" + projectId + "] for ST projecr [" + stProj + "]");

            if (linkedProjectCF == null){
                errorMsg = "The " + "ST: Linked Project(s)" + " custom field is not defined";
            } else if (contractStartDateCF == null) {
                errorMsg = "The " + "ST: Contract Start Date" + " custom field is not defined";
            } else if (contractEndDateCF == null) {
                errorMsg = "The " + "ST: Contract End Date" + " custom field is not defined";
            } else if (creditCF == null) {
                errorMsg = "The " + "ST: Total Credits" + " custom field is not defined";
            } else {

                // Look for project mapping to get the reference date, number to use and JQL
                STMap[] projectMaps = ao.find(STMap.class, 
                        net.java.ao.Query.select().where("PROJ_ID = ? AND VALID = ?", stProj, true));

                if (projectMaps != null && projectMaps.length == 1) {

                    STMap projMap = projectMaps[0];

                    String dateId = projMap.getDateId();
                    String numberId = projMap.getNumberId();

                    boolean dateFound = false;

                    // These four names stand for built-in issue dates; any other value is treated
                    // as a custom field id.
                    if(dateId.equals("created") || dateId.equals("due") || dateId.equals("resolution") ||
                            dateId.equals("updated")){
                        dateFound = true;
                    } else {
                        CustomField refDateCF = customFieldManager.getCustomFieldObject(dateId);

                        if (refDateCF != null){
                            dateFound = true;
                        }
                    }

                    CustomField refNumCF = customFieldManager.getCustomFieldObject(numberId);

                    if (dateFound && refNumCF != null){

                        jqlQueryBuilder = JqlQueryBuilder.newBuilder(); 

                        // adding the search conditions 
                        jqlQueryBuilder.where().project(stProj).and().issueType("Support Tracker").and().customField(linkedProjectCF.getIdAsLong()).eq(projectId).and().status("tracking");

                        // newest contracts first
                        jqlQueryBuilder.orderBy().add("ST: Contract Start Date", SortOrder.DESC);

                        query = jqlQueryBuilder.buildQuery();

                        logger.debug("@@ executing query - [" + query + "]");

                        // Execute the query
                        SearchResults searchResults = searchService.search(adminUser, query, PagerFilter.getUnlimitedFilter());

                        // The search ran as adminUser with an unlimited pager, so this list holds
                        // every matching contract that adminUser can see, in one page.
                        supportContractList = searchResults.getResults();

                        JSONArray jsonArray = new JSONArray();

                        for(Issue currentContract : supportContractList){
                            Timestamp startTimeStamp = (Timestamp)currentContract.getCustomFieldValue(contractStartDateCF);
                            Timestamp endTimeStamp = (Timestamp)currentContract.getCustomFieldValue(contractEndDateCF);
                            // A contract missing either date cannot be labelled, so it is left out
                            // instead of failing the whole list.
                            if (startTimeStamp == null || endTimeStamp == null){
                                continue;
                            }

                            // The label is the summary followed by both dates in brackets, e.g.
                            // Gold [start to end]; the key is the numeric issue id, which
                            // getSupportUtilisationReport takes back as maintenancePeriod.
                            String currentPeriod = currentContract.getSummary() + " [" + 
                                simpleDateFormat.format(startTimeStamp) + " to " + simpleDateFormat.format(endTimeStamp) + "]";

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("key", currentContract.getId());
                            jsonObject.put("value", currentPeriod);					
                            jsonArray.put(jsonObject);
                        }

                        result.put("range", jsonArray);
                    } else {
                        if (!dateFound){
                            errorMsg = "The reference date field [" + dateId + "] cannot be found";
                        } else {
                            errorMsg = "The reference number field [" + numberId + "] cannot be found";    
                        }
                    }
                } else {

                    // Look up Project Name from Project ID
                    Project stProject = projectManager.getProjectObj(stProj);

                    errorMsg = "No project mapping is found for project: " + stProject.getName();

                }
            }

            // The error text goes into the same JSON object, so a caller must look for the error
            // key rather than rely on the HTTP status.
            if(errorMsg != null){
                result.put("error", errorMsg);
            }

        } catch (SearchException sex){
            // A failed search is only logged; the returned object then carries neither range nor
            // error.
            logger.error("Error executing search [" + query.getQueryString() + "]", sex);
        } catch (JSONException e){
            logger.debug("JSON error: " + e);
        }

        return result;
    }

    /**
     * On success, returns warn, numUnit, dateField, allocated, utilised and map; otherwise returns
     * only an error message. The checks stop at the first failure, in this order: report fields
     * defined, issue found, one valid mapping, issue fields set, reference fields found, project
     * linked.
     */
    private JSONObject getProjectInfo(long projectId, long maintenancePeriod){
        logger.debug("Calling getProjectInfo with project [" + projectId + "] and maintenance period [" + maintenancePeriod + "]");

        JSONObject result = new JSONObject();

        String errorMsg = null;
        String refNumField = "";
        String refDateField = "";
        Collection<String> linkedProjs;
        JSONObject utilisationJSON = null;
        STMap projMap = null;
        double allocatedCredit = 0;
        Timestamp startContract;
        Timestamp endContract;

        try {

            if (linkedProjectCF == null){
                errorMsg = "The " + "ST: Linked Project(s)" + " custom field is not defined";
            } else if (contractStartDateCF == null) {
                errorMsg = "The " + "ST: Contract Start Date" + " custom field is not defined";
            } else if (contractEndDateCF == null) {
                errorMsg = "The " + "ST: Contract End Date" + " custom field is not defined";
            } else if (creditCF == null) {
                errorMsg = "The " + "ST: Total Credits" + " custom field is not defined";
            } else {

                //Get Issue object to extract contract details
                Issue stIssue = issueManager.getIssueObject(maintenancePeriod);

                // maintenancePeriod is the issue id that getMaintenancePeriod returned as key.
                if (stIssue == null){
                    errorMsg = "Unable to find the Support Tracker issue recording the maintenance period [" + maintenancePeriod + "]";      
                } else {

                    Project stProj = stIssue.getProjectObject();

                    // Look for project mapping to get the reference date, number to use and JQL
                    STMap[] projectMaps = ao.find(STMap.class, 
                            net.java.ao.Query.select().where("PROJ_ID = ? AND VALID = ?", stProj.getId(), true));

                    // The mapping comes from the project of the tracker issue, not from projectId.
                    if (projectMaps != null && projectMaps.length == 1) {

                        Object projObj = stIssue.getCustomFieldValue(linkedProjectCF);
                        Object startObj = stIssue.getCustomFieldValue(contractStartDateCF);
                        Object endObj = stIssue.getCustomFieldValue(contractEndDateCF);
                        Object creditObj = stIssue.getCustomFieldValue(creditCF);

                        // All four contract values must be set; the else-if chain below reports
                        // the first null one, in the same order.
                        if(projObj != null && startObj != null && endObj != null && creditObj != null){

                            projMap = projectMaps[0];

                            String dateId = projMap.getDateId();
                            String numberId = projMap.getNumberId(); 
                            String jql = projMap.getJql();

                            boolean dateFound = false;

                            CustomField refDateCF = null;

                            if(dateId.equals("created") || dateId.equals("due") || dateId.equals("resolution") ||
                                    dateId.equals("updated")){
                                dateFound = true;
                            } else {
                                refDateCF = customFieldManager.getCustomFieldObject(dateId);

                                if(refDateCF != null){
                                    dateFound = true;
                                }
                            }

                            CustomField refNumCF = customFieldManager.getCustomFieldObject(numberId);

                            if (dateFound && refNumCF != null){

                                refNumField = refNumCF.getFieldName();

                                if (refDateCF == null){
                                    // A built-in date id becomes a readable label; for example,
                                    // resolution gives Resolution Date and due gives Due Date.
                                    refDateField = dateId.substring(0, 1).toUpperCase() + dateId.substring(1) + " Date";
                                } else {
                                    refDateField = refDateCF.getFieldName();
                                }

                                // The linked projects value is handled as a collection;
                                // isLinkedToProject accepts Project objects as well as ids or keys
                                // in it.
                                linkedProjs = (Collection<String>) projObj;

                                if (!isLinkedToProject(linkedProjs, projectId)){
                                    errorMsg = "The maintenance period [" + maintenancePeriod + "] is not linked to project [" + projectId + "]";
                                } else {
                                    startContract = (Timestamp) startObj;
                                    endContract = (Timestamp) endObj;
                                    // The credit field is a number field and is read as a Double.
                                    allocatedCredit = (Double) creditObj;

                                    Date startDate = new Date(startContract.getTime());
                                    Date endDate = new Date(endContract.getTime());

                                    // getUtilisation searches every linked project, not just
                                    // projectId, so the used credits cover the whole contract.
                                    utilisationJSON = getUtilisation(linkedProjs, dateId, refDateCF, startDate, endDate, refNumCF, jql);
                                }
                            } else {
                                if (!dateFound){
                                    errorMsg = "The reference date field [" + dateId + "] cannot be found";
                                } else {
                                    errorMsg = "The reference number field [" + numberId + "] cannot be found";    
                                }
                            }
                        } else if (projObj == null){
                            errorMsg = "The " + "ST: Linked Project(s)" + " custom field is null in issue: " + maintenancePeriod;
                        } else if (startObj == null){
                            errorMsg = "The " + "ST: Contract Start Date" + " custom field is null in issue: " + maintenancePeriod;
                        } else if (endObj == null){
                            errorMsg = "The " + "ST: Contract End Date" + " custom field is null in issue: " + maintenancePeriod;
                        } else if (creditObj == null){
                            errorMsg = "The " + "ST: Total Credits" + " custom field is null in issue: " + maintenancePeriod;
                        }
                    } else {

                        errorMsg = "No project mapping is found for project: " + stProj.getName();
                    }
                }

                // errorMsg stays null only on the path that reached getUtilisation, so projMap and
                // utilisationJSON are both set here.
                if(errorMsg == null){

                    // allocated and utilised are both strings made by String.valueOf, e.g. 40.0
                    // and 12.5, so the caller receives them as decimal text.
                    result.put("warn", projMap.getWarningLevel());
                    result.put("numUnit", refNumField);
                    result.put("dateField", refDateField);
                    result.put(ALLOCATED, String.valueOf(allocatedCredit));
                    result.put(UTILISED, utilisationJSON.getString(UTILISED));
                    result.put(MAP, utilisationJSON.getJSONArray(MAP));
                }
            }

            if(errorMsg != null){
                result.put("error", errorMsg);
            }

        }catch (JSONException e){
            logger.debug("JSON error: " + e);
        }

        return result;
    }

    /**
     * Searches the linked projects for issues whose reference number field is set and whose
     * reference date falls between startDate and endDate, narrowed by the mapping's optional extra
     * JQL. It sums their numbers and returns utilised as text and map with one row per issue.
     */
    private JSONObject getUtilisation(Collection<String> projectIds, String dateId, CustomField refDateCF, Date startDate, Date endDate, CustomField refNumCF, String jql){

        logger.debug("Looking for related requests for project id [" + projectIds + "] in the period " + startDate + " to " + endDate);

        JSONObject result = new JSONObject();
        JqlQueryBuilder jqlQueryBuilder;
        List<Issue> linkedRequestsList = null;

        jqlQueryBuilder = JqlQueryBuilder.newBuilder(); 

        // adding the search conditions 
        jqlQueryBuilder.where().project().inStrings(projectIds)
        .and().customField(refNumCF.getIdAsLong()).isNotEmpty();

        // A null refDateCF means dateId names a built-in date, which the caller has already
        // checked is one of the four handled here.
        if(refDateCF == null){

            if(dateId.equals("created")){
                jqlQueryBuilder.where().and().createdBetween(startDate, endDate);
            } else if(dateId.equals("due")){
                jqlQueryBuilder.where().and().dueBetween(startDate, endDate);
            } else if(dateId.equals("resolution")){
                jqlQueryBuilder.where().and().resolutionDateBetween(startDate, endDate);
            } else if(dateId.equals("updated")){
                jqlQueryBuilder.where().and().updatedBetween(startDate, endDate);
            }

        } else {
            // Custom date fields are matched by field name in the range condition.
            jqlQueryBuilder.where().and().addDateRangeCondition(refDateCF.getName(), startDate, endDate);
        }

        if (jql != null && !jql.isEmpty()){

            try {
                // An extra JQl is registered, then added such condition
                Query extraCond = jqlQueryParser.parseQuery(jql);

                // The parsed where clause is wrapped in parentheses, so an OR inside it cannot
                // widen the AND conditions above.
                jqlQueryBuilder.where().and().sub().addClause(extraCond.getWhereClause()).endsub();

            } catch (JqlParseException e) {
                // If the mapping's JQL does not parse, it is logged and dropped, and the report
                // runs without that filter.
                logger.error("unable to add extra JQL => " +jql);
            }
        }

        // need to define order by as we need the reference date
        Query query = null;
        // Sorting ascending on the same reference date puts the map rows oldest first, matching
        // the ids numbered from 1 below.
        if (refDateCF == null){

            if(dateId.equals("created")){
                query = jqlQueryBuilder.orderBy().createdDate(SortOrder.ASC).buildQuery();
            } else if(dateId.equals("due")){
                query = jqlQueryBuilder.orderBy().dueDate(SortOrder.ASC).buildQuery();
            } else if(dateId.equals("resolution")){
                query = jqlQueryBuilder.orderBy().resolutionDate(SortOrder.ASC).buildQuery();
            } else if(dateId.equals("updated")){
                query = jqlQueryBuilder.orderBy().updatedDate(SortOrder.ASC).buildQuery();
            }
        } else {
            query = jqlQueryBuilder.orderBy().addSortForFieldName(refDateCF.getId(), SortOrder.ASC, true).buildQuery();
        }

        logger.debug("@@ executing query - [" + query + "]");

        try{
            // Execute the query
            SearchResults searchResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(), query, PagerFilter.getUnlimitedFilter());

            // This search runs as the logged-in user, unlike getMaintenancePeriod, so only
            // requests the caller can see add to the utilised credit.
            linkedRequestsList = searchResults.getResults();


            logger.debug("###### linkedRequestsList result size = " + linkedRequestsList.size());

        } catch (SearchException sex){
            // If the search fails, the list stays null and the report returns utilised 0.0 with an
            // empty map.
            logger.error("Error executing search [" + query + "]", sex);
        }

        double totalCreditUsed = 0;
        int id = 1;

        JSONArray mapArray = new JSONArray();

        try {
            if(linkedRequestsList != null && !linkedRequestsList.isEmpty()){
                for(Issue currentRequest : linkedRequestsList){

                    // The number field value is cast straight to double; the isNotEmpty clause in
                    // the search keeps issues without a value out of the results.
                    double creditUsed = (double)currentRequest.getCustomFieldValue(refNumCF); 
                    // Example: requests worth 2.5 and 1.0 give totalCreditUsed 3.5, stored as
                    // utilised "3.5".
                    totalCreditUsed += creditUsed;

                    JSONObject map = new JSONObject();

                    map.put("id", id++);
                    map.put("key", currentRequest.getKey());
                    map.put("summary", currentRequest.getSummary());
                    Status status = currentRequest.getStatus();
                    if(status.getStatusCategory() != null){
                        // The status category colour picks the lozenge class through
                        // getColorClass; a status without a category gets an empty class.
                        map.put("statusClass", getColorClass(status.getStatusCategory().getColorName()));
                    } else {
                        map.put("statusClass", "");
                    }
                    map.put("status", status.getName());

                    if(currentRequest.getResolution() != null){
                        map.put("resolution", currentRequest.getResolution().getName());
                    } else {
                        map.put("resolution", "Unresolved");
                    }

                    // The date shown here is the same reference date the search filtered and
                    // sorted on.
                    map.put("refDate", simpleDateFormat.format(getRefDateValue(currentRequest, dateId, refDateCF)));
                    map.put("creditused", creditUsed);

                    mapArray.put(map);
                }
            }

            result.put(UTILISED, String.valueOf(totalCreditUsed));
            result.put(MAP, mapArray);

        }catch (JSONException e){
            logger.debug("JSON exceptions -> " + e);
        }

        return result;
    }

    /**
     * Checks whether projectId appears in the linked projects value. Project entries match on id;
     * any other non-null entry matches when its text equals the id, e.g. 10100, or the project's
     * key, e.g. ABC. Null entries are skipped, and an empty collection gives false.
     */
    private boolean isLinkedToProject(Collection<?> linkedProjs, long projectId){
        // Looked up once so that each entry can be compared with the key; for an unknown id, only
        // the numeric comparison can match.
        Project project = projectManager.getProjectObj(projectId);
        for (Object linked : linkedProjs){
            if (linked instanceof Project){
                if (Long.valueOf(projectId).equals(((Project) linked).getId())){
                    return true;
                }
            } else if (linked != null){
                String value = linked.toString();
                if (value.equals(String.valueOf(projectId)) || (project != null && value.equals(project.getKey()))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the reference date from the built-in field named by dateId, or from refDateCF when it
     * is set; an unset date comes back null.
     */
    private Timestamp getRefDateValue(Issue currIssue, String dateId, CustomField refDateCF){

        Timestamp refDate = null;

        if (refDateCF == null){
            if(dateId.equals("created")){
                refDate = currIssue.getCreated();
            } else if (dateId.equals("due")){
                refDate = currIssue.getDueDate();
            } else if (dateId.equals("resolution")){
                refDate = currIssue.getResolutionDate();
            } else if (dateId.equals("updated")){
                refDate = currIssue.getUpdated();
            }
        } else {
            refDate = (Timestamp) currIssue.getCustomFieldValue(refDateCF);
        }

        return refDate;	
    }

    // depending of one of the five major colors set in jira, return the according aui-lozenge class
    private String getColorClass(String color){

        // The comparison ignores case, and any colour not listed below gives an empty class.
        String returnColor = "";

        if (color.equalsIgnoreCase("green")){
            returnColor = "aui-lozenge-success";
        } else if (color.equalsIgnoreCase("yellow")){
            returnColor = "aui-lozenge-current";
        } else if (color.equalsIgnoreCase("blue-gray")){
            returnColor = "aui-lozenge-complete";
        } else if (color.equalsIgnoreCase("warm-red")){
            returnColor = "aui-lozenge-error";
        } else if (color.equalsIgnoreCase("brown")){
            returnColor = "aui-lozenge-moved";
        }

        return returnColor;
    }
}
