/*
 * Blocks a workflow transition when the plugin is licensed and any of these checks fails: four
 * named custom fields exist, a mapping row exists for the configured project, and the credit check
 * finds nothing wrong. Its settings are the project id, work type, issue type and "curr" flag that
 * STValidatorFactory writes into the descriptor args under the same keys. The mapping row supplies
 * the id of a reference number field. When "curr" is "include", that field's value on the issue
 * becomes the credit already used. This value, the project, the logged-in user and the types go to
 * NotificationHelper.validateExceed, and an "error" entry in its JSON result becomes the rejection
 * message. When unlicensed, validate returns without throwing, so the transition goes ahead.
 */
package com.cyririx.jira.plugins.validator;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.helper.NotificationHelper;
import com.cyririx.jira.plugins.helper.STHelper;
import com.cyririx.jira.plugins.util.PluginValidation;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.ArrayList;
import java.util.Map;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class STValidator implements Validator {
    private final Logger logger = Logger.getLogger(STValidator.class);

    private final ActiveObjects ao;
    private final JiraAuthenticationContext authenticationContext;
    private final CustomFieldManager customFieldManager;

    private final STHelper helper;
    private final PluginValidation pluginValidation;

    /**
     * These arg keys must match the ones STValidatorFactory uses in getDescriptorParams, or the
     * values saved from the configuration screen are read back as null.
     */
    private static final String PROJ = "proj";
    private static final String WTYPE = "wType";
    private static final String TYPE = "type";
    private static final String CURR = "curr";

    public STValidator(final ActiveObjects ao,
                       final JiraAuthenticationContext authenticationContext,
                       final CustomFieldManager customFieldManager,
                       final ApplicationProperties applicationProperties,
                       final PluginLicenseManager licenseManager) {
        this.ao = ao;
        this.authenticationContext = authenticationContext;
        this.customFieldManager = customFieldManager;

        this.helper = new STHelper();
        this.pluginValidation = new PluginValidation(applicationProperties, licenseManager);
    }


    @Override
    public void validate(Map transientVars, Map args, PropertySet propertySet) throws InvalidInputException {
        logger.debug("ST Workflow validation");

        if (pluginValidation.isLicensed()) {

            CustomField projCF = helper.findCustomField("ST: Linked Project(s)", "Project Picker (multiple projects)");
            CustomField sCF = helper.findCustomField("ST: Contract Start Date", "Date Picker");
            CustomField eCF = helper.findCustomField("ST: Contract End Date", "Date Picker");
            CustomField cCF = helper.findCustomField("ST: Total Credits", "Number Field");

            // Every missing field is collected, not just the first, so one rejection names them
            // all. For example, if both date fields are missing, reqFields holds two names.
            if (projCF == null || sCF == null || eCF == null || cCF == null) {
                logger.error("One of the field is not found -- proj = " + projCF + " | start = " + sCF + " | end = " + eCF + " | credit = " + cCF);
                ArrayList<String> reqFields = new ArrayList<>();
                if (projCF == null) reqFields.add("ST: Linked Project(s)");
                if (sCF == null) reqFields.add("ST: Contract Start Date");
                if (eCF == null) reqFields.add("ST: Contract End Date");
                if (cCF == null) reqFields.add("ST: Total Credits");

                String errorMsg = "The following fields are missing from your system: " + StringUtils.join(reqFields)+". Please contact your JIRA Administrator for assistance.";
                throw new InvalidInputException(errorMsg);
            }
            else {

                // The issue is dereferenced without a null check, so the validator expects the
                // workflow engine to supply "issue" in transientVars.
                Issue issue = (Issue)transientVars.get("issue");

                logger.debug("validate if credit does not exceed for issue = "+issue.getKey());

                String proj = (String)args.get(PROJ);
                // A missing proj arg becomes 0 and is used in the query, which then normally finds
                // no row and rejects. A non-numeric value makes Long.valueOf throw
                // NumberFormatException instead of InvalidInputException.
                long projId = proj != null ? Long.valueOf(proj) : 0;

                String wtype = (String)args.get(WTYPE);
                String type = (String)args.get(TYPE);
                String curr = (String)args.get(CURR);

                double creditUsed = 0;

                STMap[] stMaps = ao.find(STMap.class, Query.select()
                        .where("PROJ_ID = ?", projId).order("ID DESC")
                );
                // With no mapping for the project, the transition is rejected before any credit
                // check.
                if (stMaps.length < 1) {
                    throw new InvalidInputException("Unable to find the Support Tracker project by id: "+projId+". Please contact you JIRA administrator for assistance.");
                }
                else {
                    logger.debug("stmap found... ");
                    STMap stMap = stMaps[0];
                    // Rows are sorted by ID descending, so with several rows the last element has
                    // the lowest ID. For example, IDs [9, 4] select the row with ID 4.
                    if (stMaps.length > 1) {
                        //TODO: clean up further
                        stMap = stMaps[stMaps.length-1];
                    }

                    // Only the exact string "include" turns this on. A null or any other value
                    // leaves creditUsed at 0.
                    if ("include".equals(curr)) {
                        logger.debug("@@@@@@@@ to include value from current issue @@@@@@@@");
                        //get reference number field custom field obj
                        String numberId = stMap.getNumberId();
                        CustomField refNumCF = customFieldManager.getCustomFieldObject(numberId);
                        if (refNumCF == null) {
                            throw new InvalidInputException("Unable to find the reference number field: "+numberId+". Please contact you JIRA administrator for assistance.");
                        } else {

                            // fieldValue is only used in the debug line below. The credit comes
                            // from issueValue.
                            Object fieldValue = refNumCF.getValue(issue);
                            //get it from current issue
                            Object issueValue = issue.getCustomFieldValue(refNumCF);

                            logger.debug("compare issue value = "+issueValue+" VS. field value = "+fieldValue);

                            // An empty field on the issue leaves creditUsed at 0. A set value is
                            // cast to Double, which matches how Jira stores Number Field values.
                            if (issueValue != null) {
                                creditUsed = (Double)issueValue;
                            }
                        }
                    }

                    //Validating Transition
                    ApplicationUser author = authenticationContext.getLoggedInUser();
                    NotificationHelper nh = new NotificationHelper();
                    // creditUsed carries the current issue's own credit into the check, so the
                    // result can account for it alongside the other inputs.
                    JSONObject result = nh.validateExceed(author, projId, stMap, issue, wtype, type, creditUsed);
                    try {
                        if (result.has("error")) {
                            throw new InvalidInputException(result.get("error"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        else {
            logger.debug("No license found...");
        }

    }



}
