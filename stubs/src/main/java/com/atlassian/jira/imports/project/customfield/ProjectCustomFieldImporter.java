// Stand-in for the host's project-import hook of a custom field type (project import is not part of the stand-in).
package com.atlassian.jira.imports.project.customfield;

public interface ProjectCustomFieldImporter {
}
