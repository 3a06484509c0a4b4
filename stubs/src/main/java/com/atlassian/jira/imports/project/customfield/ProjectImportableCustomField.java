// Stand-in for the host's interface of a custom field type that takes part in project import.
package com.atlassian.jira.imports.project.customfield;

public interface ProjectImportableCustomField {
    ProjectCustomFieldImporter getProjectImporter();
}
