/*
 * Builds the Velocity parameters for the validator's add, edit and view screens, and turns
 * submitted form values into the descriptor args that STValidator reads during a transition. The
 * add and edit screens get a list of (project id, project name) pairs built from valid Active
 * Objects mappings, plus the licence flag. The edit screen also reloads the stored args. The view
 * screen shows the project's name and the credit field's name instead of raw ids. Building the
 * project list deletes mappings whose Jira project no longer exists, so opening the add or edit
 * screen can change stored data.
 */
package com.cyririx.jira.plugins.validator;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.helper.STHelper;
import com.cyririx.jira.plugins.util.Pair;
import com.cyririx.jira.plugins.util.PluginValidation;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class STValidatorFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory {
    private final Logger logger = Logger.getLogger(STValidatorFactory.class);

    /**
     * PROJ_LIST and LICENSED are only Velocity parameters. The other four keys double as
     * descriptor arg names and must match STValidator's.
     */
    private static final String PROJ_LIST = "projList";
    private static final String PROJ = "proj";
    private static final String WTYPE = "wType";
    private static final String TYPE = "type";
    private static final String CURR = "curr";
    private static final String LICENSED = "licensed";

    private final ActiveObjects ao;
    private final CustomFieldManager customFieldManager;
    private final ProjectManager projectManager;
    private final ProjectRoleManager projectRoleManager;

    private final STHelper helper;
    private final PluginValidation pluginValidation;


    public STValidatorFactory(final ActiveObjects ao,
                              final CustomFieldManager customFieldManager,
                              final ProjectManager projectManager,
                              final ProjectRoleManager projectRoleManager,
                              final ApplicationProperties applicationProperties,
                              final PluginLicenseManager licenseManager) {

        this.ao = ao;
        this.customFieldManager = customFieldManager;
        this.projectManager = projectManager;
        this.projectRoleManager = projectRoleManager;

        this.pluginValidation = new PluginValidation(applicationProperties, licenseManager);

        this.helper = new STHelper();
    }


    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        logger.debug("getVelocityParamsForEdit()");
        // This guard rejects any other descriptor type before the cast below.
        if (!(descriptor instanceof ValidatorDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
        }

        velocityParams.put(PROJ_LIST, getSupportTrackerList());

        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        //update proj to params
        String proj = (String) validatorDescriptor.getArgs().get(PROJ);
        // The stored string is turned into a Long, the same type as the ids in projList, so the
        // two can be compared. Removing the key makes sure no value left over from an earlier put
        // remains.
        if (proj != null) {
            velocityParams.put(PROJ, Long.valueOf(proj));
        } else {
            velocityParams.remove(PROJ);
        }

        //update work type to params
        String wtype = (String) validatorDescriptor.getArgs().get(WTYPE);
        // An empty string is treated like a missing arg, so the template sees no value rather than
        // "".
        if (wtype != null && wtype.length() > 0) {
            velocityParams.put(WTYPE, wtype);
        } else {
            velocityParams.remove(WTYPE);
        }

        //update issue type to params
        String type = (String) validatorDescriptor.getArgs().get(TYPE);
        if (type != null && type.length() > 0) {
            velocityParams.put(TYPE, type);
        } else {
            velocityParams.remove(TYPE);
        }

        //update curr issue to params
        String curr = (String) validatorDescriptor.getArgs().get(CURR);
        if (curr != null && curr.length() > 0) {
            velocityParams.put(CURR, curr);
        } else {
            velocityParams.remove(CURR);
        }

        // The edit screen gets the licence flag as well, so it can reflect an unlicensed plugin.
        velocityParams.put(LICENSED, pluginValidation.isLicensed());
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        logger.debug("getVelocityParamsForInput()");
        // The add screen has no descriptor yet, so it only needs the project choices and the
        // licence flag.
        velocityParams.put(PROJ_LIST, getSupportTrackerList());
        velocityParams.put(LICENSED, pluginValidation.isLicensed());
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        if (!(descriptor instanceof ValidatorDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
        }

        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        String proj = (String) validatorDescriptor.getArgs().get(PROJ);
        // If the project was deleted, PROJ is left unset, but the mapping lookup below still runs
        // with the stored id.
        if (proj != null) {
            long projId = Long.valueOf(proj);
            Project project = projectManager.getProjectObj(projId);
            if (project != null) {
                velocityParams.put(PROJ, project.getName());
            }

            //find the refnum custom obj
            final STMap[] stMaps = ao.find(STMap.class, Query.select()
                            .where("PROJ_ID = ?", projId)
            );

            if (stMaps.length == 1) {
                STMap stMap = stMaps[0];

                CustomField creditCF = customFieldManager.getCustomFieldObject(stMap.getNumberId());
                if (creditCF != null) {
                    velocityParams.put("credit", creditCF.getName());
                }
            }

        }

        String wtype = (String) validatorDescriptor.getArgs().get(WTYPE);
        // Here an empty string is still passed through for wType and type. Only curr has to be
        // non-empty.
        if (wtype != null) {
            velocityParams.put(WTYPE, wtype);
        }

        String type = (String) validatorDescriptor.getArgs().get(TYPE);
        if (type != null) {
            velocityParams.put(TYPE, type);
        }

        String curr = (String) validatorDescriptor.getArgs().get(CURR);
        if (curr != null && curr.length() > 0) {
            velocityParams.put(CURR, curr);
        }

    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> conditionParams) {
        logger.debug("getDescriptorParams()");
        HashMap<String, Object> map = new HashMap<>();

        // Every key is always written, even when its form value is absent, so STValidator finds
        // each arg name present.
        map.put(PROJ, extractSingleParam(conditionParams, PROJ));
        map.put(WTYPE, extractSingleParam(conditionParams, WTYPE));
        map.put(TYPE, extractSingleParam(conditionParams, TYPE));

        // When curr is missing from the submitted form, it is stored as null, which STValidator
        // treats the same as any value other than "include".
        if (conditionParams.containsKey(CURR)) {
            map.put(CURR, extractSingleParam(conditionParams, CURR));
        }
        else {
            map.put(CURR, null);
        }

        return map;

    }

    /**
     * Returns an empty list unless all four ST custom fields exist. Only the first missing field
     * is logged, in the order the checks below run.
     */
    private List<Pair<Long,String>> getSupportTrackerList() {
        List<Pair<Long,String>> projectList = new ArrayList<>();

        CustomField linkedProjectCF = helper.findCustomField("ST: Linked Project(s)", "Project Picker (multiple projects)");
        CustomField contractStartDateCF = helper.findCustomField("ST: Contract Start Date", "Date Picker");
        CustomField contractEndDateCF = helper.findCustomField("ST: Contract End Date", "Date Picker");
        CustomField creditCF = helper.findCustomField("ST: Total Credits", "Number Field");

        if (linkedProjectCF == null) {
            logger.error("Linked Projects custom field is not set up");
        } else if (contractStartDateCF == null) {
            logger.error("Contract Start Date not found");
        } else if (contractEndDateCF == null) {
            logger.error("Contract End Date not found");
        } else if (creditCF == null) {
            logger.error("Total Credits not found");
        } else {
            // Only mappings with a project id and VALID set to true are offered, sorted by the
            // stored PROJ_NAME rather than the project's current name in Jira.
            final STMap[] stMaps = ao.find(STMap.class, Query.select()
                            .where("PROJ_ID IS NOT NULL AND VALID = ?", true).order("PROJ_NAME")
            );

            for (STMap stMap : stMaps) {
                logger.debug("project found = "+stMap.getProjName());
                // Deleting inside the loop is possible because the loop walks the array already
                // fetched. The remaining rows are still visited after a delete.
                Project project = projectManager.getProjectObj(stMap.getProjId());
                if (project != null) {
                    projectList.add(new Pair<Long, String>(project.getId(), project.getName()));
                }
                else {
                    // drop mappings whose project no longer exists
                    logger.debug("Project id not found: "+stMap.getProjId()+" with name = "+stMap.getProjName()+". Deleting ao...");
                    ao.delete(stMap);
                }

            }

        }

        // The caller always gets a non-null list, and it is empty when fields are missing or no
        // mapping resolves to a live project.
        return projectList;
    }

}
