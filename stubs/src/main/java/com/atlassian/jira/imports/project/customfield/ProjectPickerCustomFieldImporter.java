// Stand-in for the host's project-import hook of project picker fields (project import is not part of the stand-in).
package com.atlassian.jira.imports.project.customfield;

public class ProjectPickerCustomFieldImporter implements ProjectCustomFieldImporter {
}
