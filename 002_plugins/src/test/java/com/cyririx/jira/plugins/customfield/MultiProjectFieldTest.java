/*
 * Tests the linked-projects custom field type together with its converter, searcher and indexer on
 * a Jira host reset into a temporary folder before each test. setUp registers the type under KEY
 * along with its searcher, creates a Support Tracker issue type, the field restricted to that
 * type, and three projects whose ids the tests use as strings. In the first test, submitted values
 * flow from CustomFieldParams through validation and getValueFromCustomFieldParams into
 * updateValue, then back out through the issue, velocity templates, JSON and JQL search. The
 * remaining tests check the converter, stored-value conversion and the indexer on their own.
 */
package com.cyririx.jira.plugins.customfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItemImpl;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.converters.MultiProjectConverter;
import com.opensymphony.util.TextUtils;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexOptions;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;
import standin.SystemFieldType;

/** S4: the linked-projects field (MultiProjectCFType with MultiProjectConverterImpl, its searcher and indexer). */
public class MultiProjectFieldTest {
    /**
     * Plugin key of the field type; the searcher is registered against it, and the field is
     * created with the type looked up by it.
     */
    private static final String KEY = "com.cyririx.jira.plugins.SupportTracker:multi-project";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ApplicationUser admin;
    private MultiProjectCFType type;
    private CustomField field;
    private Project demo;
    private Project web;
    private String demoId;
    private String webId;
    private IssueType contract;
    private Project sup;

    @Before
    public void setUp() throws Exception {
        Host.reset(temp.newFolder());
        admin = Host.component(UserManager.class).createUser("admin", "Admin", "admin@example.com");
        Host.component(JiraAuthenticationContext.class).setLoggedInUser(admin);
        // The host builds the type, and it is then given its key and name by hand before the
        // manager learns of it.
        type = Host.create(MultiProjectCFType.class);
        type.init(KEY, "Project Picker (multiple projects)");
        CustomFieldManager fields = Host.component(CustomFieldManager.class);
        fields.addCustomFieldType(type);
        fields.addCustomFieldSearcher("com.cyririx.jira.plugins.SupportTracker:multiprojsearcher",
                Host.create(MultiProjectSearcher.class), KEY);
        // The field applies only to this issue type, which is why issue() creates contracts of it.
        contract = Host.component(ConstantsManager.class).insertIssueType("Support Tracker", 0L, null, "", null);
        field = fields.createCustomField("ST: Linked Project(s)", "", fields.getCustomFieldType(KEY),
                fields.getCustomFieldSearcher("com.cyririx.jira.plugins.SupportTracker:multiprojsearcher"),
                null, List.of(contract));
        ProjectManager projects = Host.component(ProjectManager.class);
        demo = projects.createProject("DEMO", "Demo", admin);
        web = projects.createProject("WEB", "Web", admin);
        sup = projects.createProject("SUP", "Support", admin);
        // Ids are kept as strings, the form in which the field submits and stores projects.
        demoId = String.valueOf(demo.getId());
        webId = String.valueOf(web.getId());
    }

    /**
     * Puts the values under the null key as the field's default parameter; with no values the map
     * stays empty, like a form that sent nothing.
     */
    private static CustomFieldParams params(String... values) {
        Map<String, List<String>> submitted = new HashMap<>();
        if (values.length > 0) {
            submitted.put(null, Arrays.asList(values));
        }
        return new CustomFieldParams(submitted);
    }

    /**
     * Every issue is created in SUP, with the contract type, by admin.
     */
    private MutableIssue issue(String summary) {
        return Host.component(IssueManager.class).createIssue(sup, contract, summary, admin);
    }

    private static String render(String template, Map<String, Object> values) throws Exception {
        StringWriter out = new StringWriter();
        Host.component(TemplateRenderer.class).render(template, values, out);
        return out.toString();
    }

    /**
     * Parses the JQL, runs it unpaged as admin and returns the keys found, in result order.
     */
    private List<String> search(String jql) throws Exception {
        return Host.component(SearchService.class).search(admin, Host.component(JqlQueryParser.class).parseQuery(jql),
                PagerFilter.getUnlimitedFilter()).getResults().stream().map(Issue::getKey).collect(Collectors.toList());
    }

    @Test
    public void editsStoresShowsSearchesAndWritesJson() throws Exception {
        MutableIssue issue = issue("contract");
        // Two parameter strings, one holding two comma-separated ids and one repeating DEMO's id.
        CustomFieldParams submitted = params(webId + ", " + demoId, demoId);
        ErrorCollection errors = new ErrorCollection();
        type.validateFromParams(submitted, errors, field.getRelevantConfig(null));
        assertFalse(errors.hasAnyErrors());
        Collection<String> value = type.getValueFromCustomFieldParams(submitted);
        // The value comes back deduplicated and sorted, with DEMO first although WEB was submitted
        // first.
        assertEquals(List.of(demoId, webId), value);
        type.updateValue(field, issue, value);
        assertEquals(List.of(demoId, webId), issue.getCustomFieldValue(field));
        assertEquals(List.of(demoId, webId), type.getValueFromIssue(field, issue));

        // the view and edit offer the browsable projects without a mapping row
        Map<String, Object> row = new HashMap<>();
        // SUP itself gets a mapping row, which takes it out of the offered projects; DEMO and WEB
        // have none and stay.
        row.put("PROJ_ID", issue.getProjectId());
        row.put("VALID", false);
        Host.component(ActiveObjects.class).create(STMap.class, row);
        // The type supplies the project list; value, customField and textutils are added by hand
        // before rendering.
        Map<String, Object> context = type.getVelocityParameters(issue, field,
                new FieldLayoutItemImpl.Builder().setOrderableField(field).build());
        context.put("value", value);
        context.put("customField", field);
        context.put("textutils", new TextUtils());
        assertEquals(2, ((List<?>) context.get("projects")).size());
        String view = render("templates/supporttracker/multiproject-view.vm", context);
        // The view shows each project as "Name (KEY)" in its own span, separated by a comma.
        assertTrue(view, view.contains(">Demo (DEMO)</span>, <span") && view.contains(">Web (WEB)</span>"));
        String edit = render("templates/supporttracker/multiproject-edit.vm", context);
        // The edit input is named by the field id and prefilled with the ids joined by ", ".
        assertTrue(edit, edit.contains("name=\"" + field.getId() + "\"") && edit.contains("value=\"" + demoId + ", " + webId + "\""));
        // Each offered project is listed as "Name (KEY) = id", and SUP is not.
        assertTrue(edit, edit.contains("Demo (DEMO) = " + demoId) && !edit.contains("Support (SUP)"));

        // The JSON data is a collection of project beans in the order of the stored value.
        Object json = type.getJsonFromIssue(field, issue, false, null).getStandardData().getData();
        assertEquals(List.of("DEMO", "WEB"), ((Collection<?>) json).stream().map(b -> ((ProjectJsonBean) b).getKey())
                .collect(Collectors.toList()));

        // searches go through the documents of the searcher's indexer; a key stands for the project's id
        MutableIssue other = issue("other contract");
        // This issue links only DEMO, with the value set directly on the issue.
        other.setCustomFieldValue(field, List.of(demoId));
        // WEB is written as a key in the JQL yet matches the issue that stores WEB's id; only the
        // first issue links WEB.
        assertEquals(List.of(issue.getKey()), search("cf[" + field.getIdAsLong() + "] = WEB"));
        // A mix of an id and a key finds both issues, in creation order.
        assertEquals(List.of(issue.getKey(), other.getKey()), search("\"ST: Linked Project(s)\" in (" + demoId + ", WEB)"));
        // An unknown id matches nothing rather than failing the search.
        assertEquals(List.of(), search("cf[" + field.getIdAsLong() + "] = 99999"));
        // A null value clears the field, and the JSON data for it becomes null as well.
        type.updateValue(field, other, null);
        assertNull(other.getCustomFieldValue(field));
        assertNull(type.getJsonFromIssue(field, other, false, null).getStandardData().getData());
    }

    @Test
    public void converterSplitsAndReadsProjectStrings() {
        MultiProjectConverter converter = Host.component(MultiProjectConverter.class);
        // Commas split entries and surrounding spaces are trimmed; an escaped comma stays inside
        // its entry without the backslash, and the empty piece between two commas is dropped.
        assertEquals(List.of("10000", "a,b", "10001"), converter.extractProjectStringsFromString("10000, a\\,b,,10001"));
        // Null input gives null, while an empty string gives an empty list.
        assertNull(converter.extractProjectStringsFromString(null));
        assertEquals(List.of(), converter.extractProjectStringsFromString(""));
        // -1, a blank and an unknown id all yield no project; text that is not a number throws
        // instead.
        assertNull(converter.getProjectObject("-1"));
        assertNull(converter.getProjectObject(" "));
        assertNull(converter.getProjectObject("99999"));
        assertEquals(web, converter.getProjectObject(webId));
        try {
            converter.getProjectObject("abc");
            fail();
        } catch (FieldValidationException e) {
            assertEquals("Project Id 'abc' is not a number.", e.getMessage());
        }
    }

    @Test
    public void validationAndSubmittedValues() {
        ErrorCollection errors = new ErrorCollection();
        // An empty submission is reported as required, under the field's id.
        type.validateFromParams(params(), errors, field.getRelevantConfig(null));
        assertEquals(Map.of(field.getId(), "ST: Linked Project(s) is required."), errors.getErrors());
        errors = new ErrorCollection();
        // Entries that match no project are listed together in one message, in submitted order.
        type.validateFromParams(params("abc, " + demoId, "x1"), errors, field.getRelevantConfig(null));
        assertEquals(Map.of(field.getId(), "could not find project: abc, x1"), errors.getErrors());

        // invalid entries are joined at the front, valid ones follow deduplicated and sorted
        assertEquals(List.of("abc, x", demoId, webId),
                type.getStringValueFromCustomFieldParams(params(webId + ", abc", demoId + ", x," + webId)));
        // With no parameters the string value is null, not an empty list.
        assertNull(type.getStringValueFromCustomFieldParams(params()));
        // ids of projects that do not exist are dropped from the value
        assertEquals(List.of(demoId), type.getValueFromCustomFieldParams(params(demoId + ",99999")));
    }

    @Test
    public void convertsTypesToStoredValues() {
        // A project name is turned into its id, and the id of an existing project passes through
        // unchanged.
        assertEquals(demoId, type.convertTypeToDbValue("Demo"));
        assertEquals(webId, type.convertTypeToDbValue(webId));
        // An id with no project behind it becomes "-1".
        assertEquals("-1", type.convertTypeToDbValue("99999"));
        try {
            // A string that names no project and is not a number throws NumberFormatException.
            type.convertTypeToDbValue("No such project");
            fail();
        } catch (NumberFormatException expected) {
            // neither a project name nor an id
        }
        MutableIssue issue = issue("by name");
        // updateValue converts each entry the same way, and the unknown id does not remain in the
        // stored list.
        type.updateValue(field, issue, List.of("Web", "99999"));
        assertEquals(List.of(webId), issue.getCustomFieldValue(field));
    }

    @Test
    public void indexerWritesCollectionsAndStrings() throws Exception {
        MutableIssue issue = issue("indexed");
        issue.setCustomFieldValue(field, List.of(demoId, webId));
        Document doc = new Document();
        // A collection value adds one document value per project id, under the field's id.
        new MultiProjectIndexer(Host.component(FieldVisibilityManager.class), field).addIndex(doc, issue);
        assertEquals(List.of(demoId, webId), Arrays.asList(doc.getValues(field.getId())));

        // A plain text field with no contexts, used to feed the indexer a single string instead of
        // a collection.
        CustomField text = Host.component(CustomFieldManager.class).createCustomField("Project id", "",
                Host.component(CustomFieldManager.class).getCustomFieldType(SystemFieldType.TEXT), null, null, Collections.emptyList());
        MultiProjectIndexer textIndexer = new MultiProjectIndexer(Host.component(FieldVisibilityManager.class), text);
        doc = new Document();
        textIndexer.addIndex(doc, issue);
        // With no value on the issue, nothing is added to the document.
        assertEquals(0, doc.getFields().size());
        issue.setCustomFieldValue(text, demoId);
        textIndexer.addIndex(doc, issue);
        assertEquals(List.of(demoId), Arrays.asList(doc.getValues(text.getId())));
        // The searchable pass indexes the string with DOCS options only.
        assertEquals(IndexOptions.DOCS, doc.getField(text.getId()).fieldType().indexOptions());
        doc = new Document();
        textIndexer.addDocumentFieldsNotSearchable(doc, issue);
        // The non-searchable pass keeps the value readable in the document while its IndexOptions
        // is NONE, so it is stored without being indexed.
        assertEquals(IndexOptions.NONE, doc.getField(text.getId()).fieldType().indexOptions());
        assertEquals(demoId, doc.get(text.getId()));
    }
}
