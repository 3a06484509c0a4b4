/*
 * Defines a Jira custom field that holds several projects per issue and stores each one as its
 * project id in limited-text form. Edit input arrives as comma-separated strings, which
 * MultiProjectConverter splits and resolves. Validation reports ids that fail to resolve, while
 * saving drops duplicates and sorts the ids as strings. Reading back keeps only ids whose project
 * still exists, and the REST methods turn stored ids into short project beans. The edit screen
 * gets the base URL and a JSON list of browsable projects, leaving out any project that has an
 * STMap row.
 */
package com.cyririx.jira.plugins.customfield;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.converters.MultiProjectConverter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.imports.project.customfield.ProjectCustomFieldImporter;
import com.atlassian.jira.imports.project.customfield.ProjectImportableCustomField;
import com.atlassian.jira.imports.project.customfield.ProjectPickerCustomFieldImporter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.GroupSelectorField;
import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.SortableCustomField;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.impl.rest.ProjectCustomFieldOperationsHandler;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.OptionUtils;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfo;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.RestCustomFieldTypeOperations;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class MultiProjectCFType extends AbstractMultiCFType<String>
        implements MultipleSettableCustomFieldType<Collection<String>, String>, SortableCustomField<List<String>>,
        GroupSelectorField, ProjectImportableCustomField, RestAwareCustomFieldType, RestCustomFieldTypeOperations {

    private static final Logger logger = Logger.getLogger(MultiProjectCFType.class);

    private final ProjectManager projectManager;

    protected final MultiProjectConverter multiProjectConverter;

    private final PermissionManager permissionManager;

    private final JiraAuthenticationContext authenticationContext;

    private final JiraBaseUrls jiraBaseUrls;

    private final ProjectCustomFieldImporter projectCustomFieldImporter;

    private final OptionsManager optionsManager;

    private final ActiveObjects ao;

    private final String baseURL;

    private final String SUPPORT_TRACKER_CATEGORY = "Support Tracker Projects";

    public MultiProjectCFType(final CustomFieldValuePersister customFieldValuePersister, final GenericConfigManager genericConfigManager, final ProjectManager projectManager, final MultiProjectConverter multiProjectConverter,
                              final PermissionManager permissionManager, final JiraAuthenticationContext authenticationContext, final JiraBaseUrls jiraBaseUrls, final OptionsManager optionsManager, final ActiveObjects ao) {
        super(customFieldValuePersister, genericConfigManager);
        this.projectManager = projectManager;
        this.multiProjectConverter = multiProjectConverter;
        this.permissionManager = permissionManager;
        this.authenticationContext = authenticationContext;
        this.jiraBaseUrls = jiraBaseUrls;
        this.optionsManager = optionsManager;
        this.ao = ao;
        // The stock project-picker importer handles this field during project import.
        projectCustomFieldImporter = new ProjectPickerCustomFieldImporter();
        // Read once at construction, so a later change to the base URL setting is not seen by this
        // instance.
        baseURL = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        logger.debug("**********************************");
        logger.debug("Multiple Project CF is initialised");
        logger.debug("**********************************");
    }

    /**
     * This is the comparator that will be used to sort options if need be.
     */
    private static final Comparator<String> sequenceComparator = new Comparator<String>() {
        // Plain String order, so ids sort lexically: "10" comes before "9". A null entry would
        // throw NullPointerException.
        public int compare(final String s1, final String s2) {
            logger.debug("comparator sequenceComparator with string " + s1 + " and option " + s2);
            return s1.compareTo(s2);
        }
    };

    /**
     * Gets the type comparator by sequence.
     */
    @Nullable
    protected Comparator<String> getTypeComparator() {
        // Gives the base class the same lexical comparator used when saving from parameters.
        return sequenceComparator;
    }

    /**
     * @see com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType#convertTypeToDbValue
     */
    @Nullable
    protected Object convertTypeToDbValue(@Nullable final String projectName) {
    	logger.debug("convertTypeToDbValue with string = [" + projectName + "]");
        // Accepts either a project name or an id. A name match stores the id, e.g. name "Alpha"
        // with id 10100 is stored as "10100".
        final Project project = projectManager.getProjectObjByName(projectName);
        if (project != null) {
            return String.valueOf(project.getId());
        } else {
            // Reached when no project has that name; text that is neither a known name nor a
            // number makes Long.valueOf throw NumberFormatException.
            Long id = Long.valueOf(projectName);
        	Project proj = projectManager.getProjectObj(id);
        	if (proj != null) {
                // The input is already a valid id, so it is stored unchanged.
                return projectName;
            } else  {
                logger.debug("convertTypeToDbValue project not found");
                // A numeric id with no project is stored as "-1", the same placeholder the
                // converter reads as no project.
                return "-1";
            }
        }
    }


    /**
     * @see com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType#convertDbValueToType
     */
    @Nullable
    protected String convertDbValueToType(@Nullable final Object dbValue) {
        // the project id is stored; keep it only if the project still exists
    	return getSingularObjectFromString((String) dbValue);

    }

    /**
     * Returns the input unchanged when safeParseLong gives an id and a project with that id
     * exists, and null otherwise. So "-1", non-numeric text and ids of deleted projects all read
     * back as null.
     */
    public String getSingularObjectFromString(String projectIdString) throws FieldValidationException {

        String projectSingularObject = null;
        logger.debug("getSingularObjectFromString using string -> " + projectIdString );
        //get project if can be found
        final Long projectId = OptionUtils.safeParseLong(projectIdString);
        if (projectId != null) {
            final Project project = projectManager.getProjectObj(projectId);
            if (project != null) {
            	projectSingularObject = projectIdString;
            }
        }
        return projectSingularObject;
    }

    @Nonnull
    protected PersistenceFieldType getDatabaseType() {
        // Ids are kept in the limited-text column; getIssueIdsWithValue and removeValue query with
        // this same type and an id string.
        return PersistenceFieldType.TYPE_LIMITED_TEXT;
    }

    /**
     * Returns the stored project id string as is.
     */
    public String getStringFromSingularObject(final String projectIdString) {
        // The stored form and the string form are the same id text, so no conversion happens.
        return projectIdString;
    }

    /**
     * Validate some of the data from the UI for this custom field.  make sure a value is given and each project id is valid.
     *
     * @param customFieldParams CustomFields fields from UI
     * @param errorCollection   mapping between field and error messages
     * @param fieldConfig       CustomFieldConfig
     */
    public void validateFromParams(final CustomFieldParams customFieldParams, final ErrorCollection errorCollection,
                                   final FieldConfig fieldConfig) {
    	logger.debug(">>> validateFromParams");
		StringBuffer errors = null;
		final Collection<Object> values = customFieldParams.getValuesForNullKey();
        // An empty submission is reported as a missing required value, and no ids are checked.
        if (values.size() <= 0) {
            errorCollection.addError(fieldConfig.getCustomField().getId(), fieldConfig.getCustomField().getFieldName() + " is required.", ErrorCollection.Reason.VALIDATION_FAILED);
        } else {
            for (Object o : customFieldParams.getValuesForNullKey()) {
                String singleParam = (String) o;
                Collection<String> projectStrings = multiProjectConverter.extractProjectStringsFromString(singleParam);
                if (projectStrings != null) {
                    for (String projectString : projectStrings) {
                        try {
                            // Only a thrown exception counts. Non-numeric items and lookups that
                            // throw are collected, while blank items, "-1" and numbers whose
                            // lookup returns normally add no error.
                            multiProjectConverter.getProjectObject(projectString);
                        }
                        catch (final FieldValidationException e) {
                            if (errors == null) {
                                errors = new StringBuffer(projectString);
                            } else {
                                errors.append(", ").append(projectString);
                            }
                        }
                    }
                }
            }
            // All bad items go into one error on the field, e.g. input "12, abc, x" gives "could
            // not find project: abc, x".
            if (errors != null) errorCollection.addError(fieldConfig.getCustomField().getId(), "could not find project: " + errors.toString(), ErrorCollection.Reason.VALIDATION_FAILED);

        }
    }


    /**
     * convert the parameters (if exists) obtained from repsonse of data submitted from UI into java Collection so that
     * this collection will be stored to database.
     *
     * @param customFieldParams input data obtained from issue field when it is set at UI.
     * @return Collection collection of object that is stored in database
     * @throws FieldValidationException if a value cannot be converted
     */
    public Collection<String> getValueFromCustomFieldParams(final CustomFieldParams customFieldParams) throws FieldValidationException {
        logger.debug(">>> getValueFromCustomFieldParams");
        // The HashSet removes ids repeated within or across the submitted strings before sorting.
        Collection<String> projectSet = new HashSet<String>();

        final Collection values = customFieldParams.getValuesForNullKey();
        if ((values != null) && !values.isEmpty()) {
            for (Object value : values) {
                Collection projectNames = multiProjectConverter.extractProjectStringsFromString((String) value);
                // Each submitted string is split by the converter, and the pieces are passed
                // through the base class's convertDbObjectToTypes before joining the set.
                projectSet.addAll(convertDbObjectToTypes(projectNames));
            }
        }
        // sort
        List<String> l = new ArrayList<String>(projectSet);
        // Sorted lexically: with projects 9 and 10 existing, "9,10,9" ends as ["10", "9"]. The
        // value returned is a List.
        Collections.sort(l, sequenceComparator);
        return l;
    }

    /**
     * Supplies the text used to redisplay submitted input: null when nothing was submitted,
     * otherwise the list built by putInvalidProjectsAtFront.
     */
    public Object getStringValueFromCustomFieldParams(CustomFieldParams customFieldParams) {
        logger.debug(">>> getStringValueFromCustomFieldParams");
        final Collection projects = customFieldParams.getValuesForNullKey();
        if ((projects != null) && !(projects.isEmpty())) {
            return putInvalidProjectsAtFront(projects);
        } else {
            logger.debug("no values for null");
            return null;
        }
    }

    /**
     * Splits every submitted string and keeps the items that getProject accepts in a set, then
     * sorts them lexically. If any item failed, all failed items, joined by ", ", are added as one
     * extra first entry. Blank items and "-1" count as accepted because getProject returns null
     * for them without throwing. Example: ["5,abc,3"] gives ["abc", "3", "5"].
     */
    private Collection putInvalidProjectsAtFront(Collection projects) {
        logger.debug(">>> putInvalidProjectsAtFront");
        HashSet<String> retSet = new HashSet<String>();
        StringBuffer errorString = null;

        if (projects != null) {
            for (final Object o : projects) {
                String projList = (String) o;
                for (String s : multiProjectConverter.extractProjectStringsFromString(projList)) {
                    logger.debug("string s = " + s);
                    String projString = s;
                    try {
                        multiProjectConverter.getProject(projString);
                        retSet.add(projString);
                    }  catch (final FieldValidationException e) {
                        if (errorString == null) {
                            errorString = new StringBuffer(projString);
                        } else {
                            errorString.append(", ").append(projString);
                        }
                    }
                }
            }
        }
        List<String> sortedList = new ArrayList<String>(retSet);
        Collections.sort(sortedList);

        if (errorString != null) {
            sortedList.add(0, errorString.toString());
        }
        return sortedList;
    }

    /**
     * Get the velocity parameters used when rendering the screen for editing or viewing.
     *
     * @param issue           the issue the field is related to
     * @param field           the CustomField in question
     * @param fieldLayoutItem an associated field layout item, nullable
     * @return the parameters used on screen
     */
    @Nonnull
    public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem) {
        logger.debug(">>> getVelocityParameters for issue = [" + issue + "] and field = " + field + " with fieldLayoutItem = " + fieldLayoutItem);
        final Map<String, Object> velocityParams = super.getVelocityParameters(issue, field, fieldLayoutItem);
        logger.debug("got velocity params");
        // The project list is built only when a field layout item is given; otherwise the base
        // parameters are returned unchanged.
        if (fieldLayoutItem != null) {
            velocityParams.put("baseURL", baseURL);
            // Only projects the logged-in user may browse are offered.
            final Collection<Project> projects = permissionManager.getProjects(ProjectPermissions.BROWSE_PROJECTS, authenticationContext.getLoggedInUser());
            ArrayList<JSONObject> map = new ArrayList<JSONObject>();
            for (final Project project : projects) {
                final String key = project.getKey();
                // Runs one Active Objects query per project; any STMap row whose PROJ_ID matches
                // the project's id hides that project from the list.
                STMap[] stMaps = ao.find(STMap.class, Query.select().where("PROJ_ID = ?", project.getId()));
                if (stMaps.length > 0) continue;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id",project.getId());
                    jsonObject.put("key",key);
                    // Display text is the name followed by the key in brackets, e.g. "Alpha
                    // (ALP)".
                    jsonObject.put("display", project.getName() + " (" + key + ")");
                    map.add(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The template receives, under "projects", a list of JSON objects with id, key and
            // display.
            velocityParams.put("projects", map);
            logger.debug("getVelocityParameters ended with map size = " + map.size());
        }
        return velocityParams;
    }

    public List<String> getIdentifiersForGroup(String groupName) {
        // Each group name serves as its own single identifier.
        return Collections.singletonList(groupName);
    }

    public Set<Long> getIssueIdsWithValue(CustomField customField, Option option) {
        logger.debug(">>> getIssueIdsWithValue");
        if (option != null) {
            // Stored values are id strings in limited-text form, so the option id is turned into a
            // string to match; a null option finds nothing.
            return customFieldValuePersister.getIssueIdsWithValue(customField, PersistenceFieldType.TYPE_LIMITED_TEXT, option.getOptionId().toString());
        } else {
            return Collections.emptySet();
        }
    }

    public void removeValue(CustomField customField, Issue issue, Option option) {
        logger.debug(">>> removeValue");
        if ((option != null) && (customField != null) && (option != null)) {
            // Deletes the stored value equal to the option id for this issue; with a null option
            // or field, nothing is removed.
            customFieldValuePersister.removeValue(customField, issue.getId(), PersistenceFieldType.TYPE_LIMITED_TEXT, option.getOptionId().toString());
        }
    }

    public Options getOptions(FieldConfig fieldConfig, @Nullable JiraContextNode jiraContextNode) {
        logger.debug(">>> getOptions for field config -> " + fieldConfig.getName());
        // Options come from the field config alone; the context node is not used.
        return optionsManager.getOptions(fieldConfig);
    }

    public ProjectCustomFieldImporter getProjectImporter() {
        logger.debug(">>> getProjectImporter");
        return projectCustomFieldImporter;
    }

    public FieldTypeInfo getFieldTypeInfo(final FieldTypeInfoContext fieldTypeInfoContext) {
        logger.debug(">>> getFieldTypeInfo");
        // REST clients are offered, as allowed values, the short beans of projects the current
        // user may browse.
        final Collection<Project> projects = permissionManager.getProjects(ProjectPermissions.BROWSE_PROJECTS, authenticationContext.getLoggedInUser());
        return new FieldTypeInfo(ProjectJsonBean.shortBeans(projects, jiraBaseUrls), null);
    }

    public JsonType getJsonSchema(final CustomField customField) {
        logger.debug(">>> getJsonSchema");
        // The schema marks the field as custom type "project", under this type's key and the
        // field's id.
        return JsonTypeBuilder.custom("project", getKey(), customField.getIdAsLong());
    }

    public FieldJsonRepresentation getJsonFromIssue(CustomField customField, Issue issue, boolean renderedVersionRequested, @Nullable FieldLayoutItem fieldLayoutItem) {
        logger.debug(">>> getJsonFromIssue");
        // Stored ids are resolved one by one. "-1", blank values and ids whose lookup returns null
        // drop out, while a non-numeric id throws FieldValidationException out of this method. A
        // null stored value gives null JSON data.
        final Collection<String> valueFromIssue = getValueFromIssue(customField, issue);
        final Collection<ProjectJsonBean> projectJsonBeanList;
        Collection<Project> projects = new ArrayList<Project>();
        if (valueFromIssue == null) {
            projectJsonBeanList = null;
        } else {
            for (String value : valueFromIssue) {
                logger.debug("getJsonFromIssue got value = " + value + " to convert to project object...");
                Project proj = multiProjectConverter.getProjectObject(value);
                if (proj != null) {
                    projects.add(proj);
                }
            }
            projectJsonBeanList = ProjectJsonBean.shortBeans(projects, jiraBaseUrls);
        }
        return new FieldJsonRepresentation(new JsonData(projectJsonBeanList));
    }

    public RestFieldOperationsHandler getRestFieldOperation(CustomField customField) {
        logger.debug(">>> getRestFieldOperation");
        return new ProjectCustomFieldOperationsHandler(projectManager, customField, getI18nBean());
    }

    public JsonData getJsonDefaultValue(IssueContext issueContext, CustomField customField) {
        logger.debug(">>> getJsonDefaultValue");
        final FieldConfig config = customField.getRelevantConfig(issueContext);
        final Collection<ProjectJsonBean> projectJsonBeanList;
        Collection<Project> projects = new ArrayList<Project>();
        // Uses the same conversion as getJsonFromIssue, applied to the config's default value; a
        // null default gives null JSON data.
        final Collection<String> values = getDefaultValue(config);

        if (values == null) {
            projectJsonBeanList = null;
        } else {
            for (String value : values) {
                logger.debug("getJsonDefaultValue got value = " + value + " to convert to project object...");
                Project proj = multiProjectConverter.getProjectObject(value);
                if (proj != null) {
                    projects.add(proj);
                }
            }
            projectJsonBeanList = ProjectJsonBean.shortBeans(projects, jiraBaseUrls);
        }
        return new JsonData(projectJsonBeanList);
    }



    // SortableCustomField
    public int compare(@Nonnull List<String> s1, @Nonnull List<String> s2, FieldConfig fieldConfig) {
        logger.debug(">>> compare");
        // Each list is ranked by the lowest option sequence among its ids, and all lists are equal
        // when the config has no options. Example: a list with sequences 3 and 1 ranks at 1, so it
        // sorts before a list whose best sequence is 2.
        final Options options = getOptions(fieldConfig, null);
        if (options != null) {

            final Long i1 = getLowestIndex(s1, options);
            final Long i2 = getLowestIndex(s2, options);
            return (i1.compareTo(i2));
        } else {
            //any object means the same since we cant find any options to reply on.
            logger.debug("No options were found.");
            return 0;
        }
    }

    /**
     * Starts at Long.MAX_VALUE, so an empty list, or one whose ids match no option with a
     * sequence, ranks last and ties with other such lists. A non-numeric entry makes Long.valueOf
     * throw NumberFormatException.
     */
    private Long getLowestIndex(List<String> l, Options options) {
        logger.debug(">>> getLowestIndex");
        Long lowest = new Long(Long.MAX_VALUE);
        for (String name : l) {
            Option o = options.getOptionById(Long.valueOf(name));
            if (o != null && o.getSequence() != null) {
                if (o.getSequence().compareTo(lowest) < 0) {
                    lowest = o.getSequence();
                }
            }
        }
        return lowest;
    }

}
