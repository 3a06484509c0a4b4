// Stand-in for the host's ProjectService: validates a project update and applies it to the stand-in's project.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public class ProjectService {
    private final ProjectManager projectManager;
    private final AvatarManager avatarManager;

    public ProjectService(ProjectManager projectManager, AvatarManager avatarManager) {
        this.projectManager = projectManager;
        this.avatarManager = avatarManager;
    }

    public static class UpdateProjectValidationResult {
        private final ErrorCollection errorCollection;
        private final Project project;
        private final String name;
        private final String description;
        private final String url;
        private final Long assigneeType;
        private final Long avatarId;

        UpdateProjectValidationResult(ErrorCollection errorCollection, Project project, String name, String description,
                                      String url, Long assigneeType, Long avatarId) {
            this.errorCollection = errorCollection;
            this.project = project;
            this.name = name;
            this.description = description;
            this.url = url;
            this.assigneeType = assigneeType;
            this.avatarId = avatarId;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }
    }

    public UpdateProjectValidationResult validateUpdateProject(ApplicationUser user, String name, String key,
                                                               String description, String leadName, String url,
                                                               Long assigneeType, Long avatarId) {
        ErrorCollection errors = new ErrorCollection();
        Project project = projectManager.getProjectObjByKey(key);
        if (project == null) {
            errors.addError("projectKey", "No project with key '" + key + "'.", ErrorCollection.Reason.NOT_FOUND);
        }
        // leadName is never checked or applied, and the name is not checked for uniqueness or
        // length, while Jira rejects an unknown lead or a name another project uses.
        if (name == null || name.isBlank()) {
            errors.addError("projectName", "You must specify a valid project name.", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if (avatarId != null && avatarManager.getById(avatarId) == null) {
            errors.addError("avatarId", "No avatar with id " + avatarId + ".", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return new UpdateProjectValidationResult(errors, project, name, description, url, assigneeType, avatarId);
    }

    public Project updateProject(UpdateProjectValidationResult result) {
        if (!result.isValid()) {
            throw new IllegalStateException("invalid update: " + result.getErrorCollection());
        }
        Project project = result.project;
        project.setName(result.name);
        project.setDescription(result.description);
        project.setUrl(result.url);
        project.setAssigneeType(result.assigneeType);
        if (result.avatarId != null) {
            project.setAvatar(avatarManager.getById(result.avatarId));
        }
        return project;
    }
}
