/*
 * Project-template hook that prepares a newly created project for support tracking. validate only
 * triggers a field layout scheme lookup and always accepts the request. configure runs after
 * creation and gives the project a bundled avatar. It then puts the project in the support tracker
 * category, creating that category on first use, and publishes an STAsyncProjCreateEvent. Last, it
 * ensures the four ST custom fields exist and attaches them through the project's issue type
 * screen scheme and field layout scheme for the ST issue type. The field names and types are the
 * same ones the panel searches on.
 */
package com.cyririx.jira.plugins.project;

import com.cyririx.jira.plugins.event.STAsyncProjCreateEvent;
import com.cyririx.jira.plugins.helper.STHelper;
import com.cyririx.jira.plugins.helper.STSetupHelper;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.template.hook.AddProjectHook;
import com.atlassian.jira.project.template.hook.ConfigureData;
import com.atlassian.jira.project.template.hook.ConfigureResponse;
import com.atlassian.jira.project.template.hook.ValidateData;
import com.atlassian.jira.project.template.hook.ValidateResponse;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SupportTrackerProjectHook implements AddProjectHook {
    private static final Logger logger = Logger.getLogger(SupportTrackerProjectHook.class);
    private final AvatarManager avatarManager;
    private final ProjectManager projectManager;
    private final ProjectService projectService;
    private final STSetupHelper setupHelper;
    private final STHelper helper;

    /**
     * Collaborators come from ComponentAccessor rather than constructor parameters; ProjectService
     * is fetched as an OSGi component.
     */
    public SupportTrackerProjectHook () {
        this.avatarManager = ComponentAccessor.getAvatarManager();
        this.projectManager = ComponentAccessor.getProjectManager();
        this.projectService = ComponentAccessor.getOSGiComponentInstanceOfType(ProjectService.class);
        this.setupHelper = new STSetupHelper();
        this.helper = new STHelper();
    }

    public ValidateResponse validate(ValidateData validateData) {
        // Raises this class's shared static logger to DEBUG on every validate call, which affects
        // all later logging from this class.
        logger.setLevel(Level.DEBUG);
        logger.debug("PROJECT HOOK validation....");
        // The lookup result is discarded; validation succeeds regardless.
        setupHelper.findFieldLayoutScheme();

        logger.debug("****************************");
        return ValidateResponse.create();
    }

    /**
     * Steps run in order: avatar, category, event, custom fields. An avatar failure is caught
     * below, so the remaining steps still run.
     */
    public ConfigureResponse configure(ConfigureData configureData) {
        logger.debug("PROJECT HOOK configuration....");
        Project project = configureData.project();

        try {
            logger.debug("setting project avatar");
            Avatar createdAvatar = avatarManager.create("st-proj-icon.png",
                    Avatar.Type.PROJECT.getName(),
                    project,
                    getClass().getResourceAsStream("/images/icons/st-proj-icon.png"), null);
            Long avatarId = createdAvatar.getId();
            // Builds a project update that carries the new avatar id, validated as the project
            // lead.
            ProjectService.UpdateProjectValidationResult result = validateSetAvatar(project.getProjectLead(), project, avatarId);
            if (result.isValid()) {
                projectService.updateProject(result);
                logger.debug("NEW project avatar = " + project.getAvatar().getFileName());
            } else {
                // RemoteException is a subclass of IOException, so this throw is caught by the
                // catch below: the avatar is deleted, the error is only logged, and configure
                // carries on.
                logger.error("Problem setting avatar on project, removing SOAP created avatar");
                avatarManager.delete(createdAvatar.getId(), true);
                throw new RemoteException("Error setting Avatar on project: " + result.getErrorCollection());
            }
        } catch (IOException ex) {
            logger.error("Input stream error: " + ex);
        }

        // check if the Support Tracker category already exists
        ProjectCategory category = projectManager.getProjectCategoryObjectByName(helper.SUPPORT_TRACKER_CATEGORY);

        // The category is looked up by name, so it is created once and reused by every later
        // support tracker project.
        if (category == null) {
            // create the cat
            category = projectManager.createProjectCategory(helper.SUPPORT_TRACKER_CATEGORY,
                    helper.STPROJECTCATEGORYDESC);
        }

        // set to this new or existing cat
        projectManager.setProjectCategory(project, category);

        EventPublisher eventPublisher =
                ComponentAccessor.getOSGiComponentInstanceOfType(EventPublisher.class);
        // Published before the custom field setup below, carrying the project id, the name and a
        // false flag.
        eventPublisher.publish(new STAsyncProjCreateEvent(project.getId(), project.getName(), false));

        CustomField projCF = helper.findCustomField("ST: Linked Project(s)", "Project Picker (multiple projects)");
        CustomField sCF = helper.findCustomField("ST: Contract Start Date", "Date Picker");
        CustomField eCF = helper.findCustomField("ST: Contract End Date", "Date Picker");
        CustomField cCF = helper.findCustomField("ST: Total Credits", "Number Field");

        // Without the ST issue type, no field or scheme work is done and only an error is logged.
        IssueType stIssueType = setupHelper.findSTIssueType();
        if (stIssueType != null) {
            // A true result means fields were created, so the earlier lookups may hold null for
            // them and are repeated.
            boolean addGlobalContext = setupHelper.checkAndCreateCustomField(projCF, sCF, eCF, cCF, stIssueType);
            // go find CFs again as they have been created
            if (addGlobalContext) {
                projCF = helper.findCustomField("ST: Linked Project(s)", "Project Picker (multiple projects)");
                sCF = helper.findCustomField("ST: Contract Start Date", "Date Picker");
                eCF = helper.findCustomField("ST: Contract End Date", "Date Picker");
                cCF = helper.findCustomField("ST: Total Credits", "Number Field");
            }

            // update the issuescreen for editing and viewing the new fields (specifically the ST issuetype)
            setupHelper.setSTIssueTypeScreenScheme(projCF, sCF, eCF, cCF, project);
            setupHelper.setSTFieldLayoutScheme(stIssueType, projCF, sCF, eCF, cCF, project);
        } else {
            // The issue type name is concatenated into the format string itself; the %s receives
            // the project name.
            logger.error(String.format("Failed to find the \"" + helper.SUPPORT_TRACKER +
                    "\" issue type. Field Configuration Scheme and Issue Type Screen Scheme is not set for the new project [%s]", project.getName()));
        }

        return ConfigureResponse.create();
    }

    /**
     * Passes every current project attribute back unchanged, so the validated update differs only
     * in the avatar. A null avatarId falls back to the default project avatar.
     */
    ProjectService.UpdateProjectValidationResult validateSetAvatar(final ApplicationUser projectLead, final Project project, Long avatarId) {
        avatarId = avatarId == null ? avatarManager.getDefaultAvatarId(Avatar.Type.PROJECT) : avatarId;
        return projectService.validateUpdateProject(
                projectLead, project.getName(), project.getKey(), project.getDescription(),
                project.getLeadUserName(), project.getUrl(), project.getAssigneeType(), avatarId
        );
    }
}
