/*
 * Serves administrators a JSON list of every project recorded in the STMap table, with each
 * project's date field, number field, warning and notify levels and JQL. getAllStProj reads all
 * STMap rows through ActiveObjects and resolves each row's project id through ProjectManager. It
 * then hands each project it finds to stMapToJSON, which builds one JSON object for that project.
 * Rows whose project no longer exists are deleted during the same GET, so reading the list also
 * prunes the table.
 */
package com.cyririx.jira.plugins.rest;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.helper.STHelper;
import com.cyririx.jira.plugins.helper.STSetupHelper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.user.UserManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/configSt")
public class STConfigRestResource {
    private final Logger logger = Logger.getLogger(STConfigRestResource.class);
    private final ActiveObjects ao;
    private final CustomFieldManager customFieldManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final ProjectRoleManager projectRoleManager;
    private final GroupManager groupManager;
    private final com.atlassian.jira.user.util.UserManager allUserManager;

    private final STSetupHelper setupHelper;
    private final STHelper helper;

    public STConfigRestResource(ActiveObjects ao, CustomFieldManager customFieldManager,
                                JiraAuthenticationContext jiraAuthenticationContext, PermissionManager permissionManager,
                                ProjectManager projectManager, UserManager userManager, ProjectRoleManager projectRoleManager,
                                GroupManager groupManager, com.atlassian.jira.user.util.UserManager allUserManager) {
        this.ao = ao;
        this.customFieldManager = customFieldManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.projectRoleManager = projectRoleManager;
        this.groupManager = groupManager;
        this.allUserManager = allUserManager;

        this.setupHelper = new STSetupHelper();
        this.helper = new STHelper();
    }

    @GET
    @Path("/list")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAllStProj() {
        // Callers whom SAL does not report as administrators get 401 with an empty body, so
        // everything after this runs only for administrators.
        if ( !userManager.isAdmin(userManager.getRemoteUserKey()) )
            return Response.status(Response.Status.UNAUTHORIZED).build();

        JSONObject jObj = new JSONObject();

        try {

            JSONArray projArr = new JSONArray();
            // Next free slot in projArr, incremented only when a row produces an entry, so deleted
            // rows leave no gaps: rows for projects 10, a missing one and 12 fill slots 0 and 1.
            int i = 0;

            //lookup through ST mapping table on available projs
            STMap[] stMaps = ao.find(STMap.class);

            for(STMap stMap : stMaps) {
                //ST projects will be either invalid or valid
                //valid should have already gone through setup
                //if ST proj key doesn't exist, then delete the ao entry

                Project stProject = projectManager.getProjectObj(stMap.getProjId());
                if (stProject != null) {
                    // A valid row gets its full settings, while an invalid row is passed on with
                    // null so that it shows as Not Configured.
                    if (stMap.getValid()) {
                        projArr.put(i++, stMapToJSON(stProject, stMap) );
                    } else {
                        projArr.put(i++, stMapToJSON(stProject, null) );
                    }
                } else {
                    //cleanup invalid project entries
                    ao.delete(stMap);
                }
            }

            // The status is 200 either way, so clients must check for projList or error; error is
            // set when no row survived the loop, including when the table was empty or every row
            // was deleted.
            if (projArr.length() > 0) {
                jObj.put("projList", projArr);
            } else {
                jObj.put("error","No Support Tracker project found. Please create a Support Tracker project 1st!");
            }

        } catch (JSONException jex) {
            // The exception is only logged, so the caller still gets 200 with whatever keys were
            // put before it was thrown.
            logger.debug("This should not happen", jex);
        }

        logger.debug(jObj);
        return Response.ok( jObj.toString() ).build();
    }

    /**
     * Always writes projid and a label built from key and name, so key ABC and name Support give
     * "[ABC] Support". It then writes either error "Not Configured" when stMap is null, or the
     * row's settings. Settings whose source is missing are left out, except dateField, which can
     * be empty.
     */
    private JSONObject stMapToJSON(Project stProj, STMap stMap) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("projid", stProj.getId());
            jObj.put("projName", "[" + stProj.getKey() + "] " + stProj.getName());

            if (stMap == null) {
                jObj.put("error", "Not Configured");
            } else {

                jObj.put("id", stMap.getID());

                // The four built-in date keywords map to fixed labels, and any other id is looked
                // up as a custom field id; dateField stays an empty string if no such field
                // exists. The row's date id must be non-null, because equals is called on it.
                String dateName = "";
                String dateId = stMap.getDateId();
                if (dateId.equals("created")) {
                    dateName = "Created Date";
                } else if (dateId.equals("due")) {
                    dateName = "Due Date";
                } else if (dateId.equals("resolution")) {
                    dateName = "Resolution Date";
                } else if (dateId.equals("updated")) {
                    dateName = "Updated Date";
                } else {
                    CustomField refDateCF = customFieldManager.getCustomFieldObject(dateId);
                    if (refDateCF != null)
                        dateName = refDateCF.getName();
                }
                jObj.put("dateField", dateName);

                // numField is left out when the stored number field id no longer resolves to a
                // custom field.
                CustomField refNumCF = customFieldManager.getCustomFieldObject(stMap.getNumberId());
                if (refNumCF != null)
                    jObj.put("numField", refNumCF.getName());

                jObj.put("warnLevel", stMap.getWarningLevel());
                // Notify settings are reported only for a positive notify level; for zero or a
                // negative level, frequency is left out as well.
                if( stMap.getNotifyLevel() > 0 ) {
                    jObj.put("notify", stMap.getNotifyLevel());
                    jObj.put("frequency", stMap.getFrequency());
                }
                // Empty JQL is left out; the stored value must be non-null for isEmpty to be
                // called on it.
                if (!stMap.getJql().isEmpty())
                    jObj.put("jql", stMap.getJql());
            }

        } catch (JSONException jex) {
            logger.debug("This should not happen",jex);
        }

        return jObj;
    }
}
