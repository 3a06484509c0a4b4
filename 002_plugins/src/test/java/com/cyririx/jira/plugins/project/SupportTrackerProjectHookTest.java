/*
 * Verifies what SupportTrackerProjectHook sets up when it configures a newly created project. That
 * is a bundled avatar, a project category, a mapping row not yet valid, a "Support Tracker" issue
 * type, and four locked custom fields bound to that type. It also covers the screen and
 * field-configuration schemes that show those fields and make them required. The second test
 * creates two projects to show that the category, issue type, fields and schemes are made once and
 * reused, while each project still gets its own mapping row and avatar. setUp registers the
 * project-picker field type and searcher the first field needs, and initialises the async
 * listener, before any project is created.
 */
package com.cyririx.jira.plugins.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.template.hook.ConfigureData;
import com.atlassian.jira.project.template.hook.ValidateData;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.customfield.MultiProjectCFType;
import com.cyririx.jira.plugins.customfield.MultiProjectSearcher;
import com.cyririx.jira.plugins.event.STAsyncEventListenerImpl;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.java.ao.Query;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;

/** S1: projects created from the support-tracking template, through SupportTrackerProjectHook as the host runs it. */
public class SupportTrackerProjectHookTest {
    /**
     * The names of the custom fields the hook creates, in the order they must follow summary on
     * the screen's first tab. Each name is looked up and must match exactly one field.
     */
    private static final String[] ST_FIELDS = {"ST: Linked Project(s)", "ST: Contract Start Date",
            "ST: Contract End Date", "ST: Total Credits"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Creator of every project and the logged-in user; setUp adds this user to
     * jira-administrators.
     */
    private ApplicationUser admin;

    @Before
    public void setUp() throws Exception {
        Host.reset(temp.newFolder());
        admin = Host.component(UserManager.class).createUser("admin", "Admin", "admin@example.com");
        GroupManager groups = Host.component(GroupManager.class);
        groups.addUserToGroup(admin, groups.createGroup("jira-administrators"));
        Host.component(JiraAuthenticationContext.class).setLoggedInUser(admin);
        // The hook's first field uses this project-picker type, so the type and its searcher are
        // registered under the plug-in's keys first. The type's name is what the field-type
        // assertion later expects.
        MultiProjectCFType type = Host.create(MultiProjectCFType.class);
        type.init("com.cyririx.jira.plugins.SupportTracker:multi-project", "Project Picker (multiple projects)");
        CustomFieldManager fields = Host.component(CustomFieldManager.class);
        fields.addCustomFieldType(type);
        fields.addCustomFieldSearcher("com.cyririx.jira.plugins.SupportTracker:multiprojsearcher",
                Host.create(MultiProjectSearcher.class), type.getKey());
        // Initialises the async event listener so it is in place before the first project is
        // created.
        Host.component(STAsyncEventListenerImpl.class).afterPropertiesSet();
    }

    /**
     * Creates the project first and then runs the hook on it, validate before configure. configure
     * receives a project that already exists and adds all the support-tracking setup to it.
     */
    private Project create(String key, String name) {
        Project project = Host.component(ProjectManager.class).createProject(key, name, admin);
        SupportTrackerProjectHook hook = new SupportTrackerProjectHook();
        hook.validate(new ValidateData());
        hook.configure(new ConfigureData(project));
        return project;
    }

    @Test
    public void createsAndConfiguresSupportTrackingProjects() throws Exception {
        Project first = create("SUP", "Support");

        byte[] icon;
        // The avatar must carry the same bytes as the bundled icon resource, not just its file
        // name.
        try (InputStream in = getClass().getResourceAsStream("/images/icons/st-proj-icon.png")) {
            icon = in.readAllBytes();
        }
        assertEquals("st-proj-icon.png", first.getAvatar().getFileName());
        assertArrayEquals(icon, first.getAvatar().getData());
        assertEquals("Support Tracker Projects", first.getProjectCategory().getName());
        // A new project gets exactly one mapping row, which carries the project's name and has
        // valid set to false.
        STMap[] rows = Host.component(ActiveObjects.class).find(STMap.class, Query.select().where("PROJ_ID = ?", first.getId()));
        assertEquals(1, rows.length);
        assertEquals("Support", rows[0].getProjName());
        assertFalse(rows[0].getValid());

        // The issue type is found by name; get() fails the test if no type of that name was
        // created.
        IssueType stType = Host.component(ConstantsManager.class).getAllIssueTypeObjects().stream()
                .filter(t -> t.getName().equals("Support Tracker")).findFirst().get();
        CustomFieldManager fieldManager = Host.component(CustomFieldManager.class);
        List<CustomField> stFields = new ArrayList<>();
        for (String name : ST_FIELDS) {
            List<CustomField> found = fieldManager.getCustomFieldObjectsByName(name);
            assertEquals(name, 1, found.size());
            stFields.add(found.get(0));
            // Each of the four fields is bound to the Support Tracker issue type and to no other.
            assertEquals(List.of(stType), found.get(0).getAssociatedIssueTypes());
        }
        // The type names line up with ST_FIELDS: the project picker for the linked projects, two
        // date pickers for the contract dates, and a number field for the credits.
        assertEquals(List.of("Project Picker (multiple projects)", "Date Picker", "Date Picker", "Number Field"),
                stFields.stream().map(f -> f.getCustomFieldType().getName()).collect(Collectors.toList()));
        // Only the project-picker field is checked for its searcher, which is the one registered
        // in setUp.
        assertTrue(stFields.get(0).getCustomFieldSearcher() instanceof MultiProjectSearcher);
        ManagedConfigurationItemService managed = Host.component(ManagedConfigurationItemService.class);
        for (CustomField field : stFields) {
            ManagedConfigurationItem item = managed.getManagedCustomField(field);
            // All four fields are managed items, locked and attributed to "Support Tracker", so
            // users cannot edit their configuration.
            assertEquals(ConfigurationItemAccessLevel.LOCKED, item.getConfigurationItemAccessLevel());
            assertEquals("Support Tracker", item.getSource());
        }

        IssueTypeScreenSchemeManager screens = Host.component(IssueTypeScreenSchemeManager.class);
        IssueTypeScreenScheme screenScheme = screens.getIssueTypeScreenScheme(first);
        assertEquals("Support Tracker Issue Type Screen Scheme", screenScheme.getName());
        // Follows the scheme's first entity to its field screen scheme's first item and then to
        // its screen. That screen's first tab must hold summary followed by the four field ids, in
        // order.
        FieldScreen screen = screenScheme.getEntities().iterator().next().getFieldScreenScheme()
                .getFieldScreenSchemeItems().iterator().next().getFieldScreen();
        List<String> screenFields = new ArrayList<>(List.of("summary"));
        stFields.forEach(f -> screenFields.add(f.getId()));
        assertEquals(screenFields, screen.getTabs().get(0).getFieldIds());

        FieldLayoutManager layouts = Host.component(FieldLayoutManager.class);
        FieldLayoutScheme layoutScheme = layouts.getFieldLayoutSchemeOf(first);
        assertEquals("Support Tracker Field Configuration Scheme", layoutScheme.getName());
        // The layout scheme's first entity names the field layout by id. The layout is then found
        // among the editable layouts by that id.
        Long layoutId = layoutScheme.getEntities().iterator().next().getFieldLayoutId();
        FieldLayout layout = layouts.getEditableFieldLayouts().stream().filter(l -> l.getId().equals(layoutId))
                .findFirst().get();
        assertEquals("Support Tracker Field Configuration", layout.getName());
        for (FieldLayoutItem item : layout.getFieldLayoutItems()) {
            // Each layout item is required exactly when it is one of the four support-tracking
            // fields, so every other field in the layout must stay optional.
            assertEquals(item.getOrderableField().getName(), stFields.contains(item.getOrderableField()), item.isRequired());
        }

    }

    @Test
    public void secondProjectReusesCategoryTypeFieldsAndSchemes() {
        Project first = create("SUP", "Support");
        Project second = create("SUP2", "Support Two");
        CustomFieldManager fieldManager = Host.component(CustomFieldManager.class);
        IssueTypeScreenSchemeManager screens = Host.component(IssueTypeScreenSchemeManager.class);
        FieldLayoutManager layouts = Host.component(FieldLayoutManager.class);
        // The same category object, not a copy with the same name, is used for both projects.
        assertSame(first.getProjectCategory(), second.getProjectCategory());
        // Only one issue type exists in total, so the second configuration found the first type
        // rather than adding another.
        assertEquals(1, Host.component(ConstantsManager.class).getAllIssueTypeObjects().size());
        for (String name : ST_FIELDS) {
            assertEquals(1, fieldManager.getCustomFieldObjectsByName(name).size());
        }
        assertSame(screens.getIssueTypeScreenScheme(first), screens.getIssueTypeScreenScheme(second));
        // A single issue type screen scheme and a single editable field layout exist after two
        // projects.
        assertEquals(1, screens.getIssueTypeScreenSchemes().size());
        assertSame(layouts.getFieldLayoutSchemeOf(first), layouts.getFieldLayoutSchemeOf(second));
        assertEquals(1, layouts.getEditableFieldLayouts().size());
        // The second project still gets its own mapping row.
        assertEquals(1, Host.component(ActiveObjects.class).find(STMap.class,
                Query.select().where("PROJ_ID = ?", second.getId())).length);
        // Avatars are not shared: each project gets its own.
        assertNotEquals(first.getAvatar().getId(), second.getAvatar().getId());
    }
}
