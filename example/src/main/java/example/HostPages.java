// The host's own minimal pages around a plug-in: its custom field types and searchers registered from the
// descriptor; create a project from its project template (the add-project hook runs); create an issue and edit its
// custom field values (the plug-in's types through their templates, the host's own date and number types as text);
// move an issue to another status (the validator configured on that move runs); the issue page; the issue's REST JSON.
package example;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItemImpl;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntity;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.template.hook.AddProjectHook;
import com.atlassian.jira.project.template.hook.ConfigureData;
import com.atlassian.jira.project.template.hook.ValidateData;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.util.TextUtils;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import standin.Host;
import standin.SystemFieldType;

/**
 * Holds the pages as static methods over two static fields. start fills typeTemplates and
 * projectHook before it registers any servlet, and later requests only read them. A second call to
 * start would replace projectHook and add to or overwrite typeTemplates entries.
 */
final class HostPages {
    /** The templates (view, edit) of each plug-in custom field type, by type key. */
    private static final Map<String, Map<String, String>> typeTemplates = new HashMap<>();
    /** The add-project hook class of the plug-in's project template. */
    private static Class<?> projectHook;

    private HostPages() {
    }

    /**
     * One handler per registered path. It may throw any exception; serve passes IOException and
     * runtime exceptions through and wraps the checked rest.
     */
    private interface Page {
        void serve(HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    /** Registers the descriptor's custom field types, searchers and project templates, and serves the pages. */
    static void start(ServletContextHandler context, ClassLoader loader, String pluginKey) throws Exception {
        // The root element of the plug-in's descriptor, read through its class loader. Every
        // module below is found under it.
        Element root = Web.descriptor(loader);
        CustomFieldManager fields = Host.component(CustomFieldManager.class);
        // Each customfield-type module is registered under pluginKey + ":" + its module key. For
        // plug-in "p" and module "t" the key is "p:t". typeTemplates is keyed by this same string,
        // and editField and viewField look it up by the type's getKey().
        for (Element module : Web.elements(root, "customfield-type")) {
            String key = pluginKey + ":" + module.getAttribute("key");
            // The descriptor's class must extend AbstractMultiCFType. Otherwise the cast throws
            // and start stops before any page is registered.
            AbstractMultiCFType<?> type = (AbstractMultiCFType<?>) Host.create(loader.loadClass(module.getAttribute("class")));
            type.init(key, module.getAttribute("name"));
            fields.addCustomFieldType(type);
            Map<String, String> templates = new HashMap<>();
            // The module's resources by name, such as view and edit, mapped to their template
            // locations. With a repeated name, the later resource replaces the earlier one.
            for (Element resource : Web.elements(module, "resource")) {
                templates.put(resource.getAttribute("name"), resource.getAttribute("location"));
            }
            typeTemplates.put(key, templates);
        }
        // A searcher is created once, then registered once for each valid-customfield-type it
        // lists. The type key is built from that element's package and key attributes, so it
        // matches the keys made above when it names this plug-in.
        for (Element module : Web.elements(root, "customfield-searcher")) {
            CustomFieldSearcher searcher = (CustomFieldSearcher) Host.create(loader.loadClass(module.getAttribute("class")));
            for (Element valid : Web.elements(module, "valid-customfield-type")) {
                fields.addCustomFieldSearcher(pluginKey + ":" + module.getAttribute("key"), searcher,
                        valid.getAttribute("package") + ":" + valid.getAttribute("key"));
            }
        }
        // The descriptor must contain a hook element; only the first one found is used. Its class
        // is loaded here, and a new instance is created for each project created.
        projectHook = loader.loadClass(((Element) root.getElementsByTagName("hook").item(0)).getAttribute("class"));
        // The pages are registered only after the descriptor's types and hook are loaded, so no
        // request can reach them before that state exists.
        serve(context, "/secure/BrowseProjects.jspa", HostPages::browseProjects);
        serve(context, "/secure/admin/AddProject.jspa", HostPages::addProject);
        serve(context, "/secure/project/ViewProject.jspa", HostPages::viewProject);
        serve(context, "/secure/CreateIssue.jspa", HostPages::createIssue);
        serve(context, "/secure/EditIssue.jspa", HostPages::editIssue);
        serve(context, "/secure/MoveIssue.jspa", HostPages::moveIssue);
        serve(context, "/browse/*", HostPages::viewIssue);
        serve(context, "/rest/api/2/issue/*", HostPages::issueJson);
    }

    /** A page for logged-in users (others go to the login page; REST answers 401). */
    private static void serve(ServletContextHandler context, String path, Page page) {
        // Overriding service rather than doGet or doPost lets every HTTP method through. Each page
        // checks for POST itself.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // A null user means nobody is logged in, so the page itself never runs.
                if (Web.user() == null) {
                    // REST paths get a bare 401, so a JSON client is not sent an HTML login page.
                    if (path.startsWith("/rest/")) {
                        response.sendError(401);
                    } else {
                        // The full requested URL with its query is sent as os_destination,
                        // URL-encoded. For example, /jira/browse/A-1 becomes
                        // os_destination=%2Fjira%2Fbrowse%2FA-1, so the login page can return the
                        // user there.
                        String here = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
                        response.sendRedirect(request.getContextPath() + "/login.jsp?os_destination="
                                + URLEncoder.encode(here, StandardCharsets.UTF_8));
                    }
                    return;
                }
                // service declares only IOException. Any other checked exception from a page is
                // therefore wrapped in IllegalStateException, while IOException and runtime
                // exceptions are rethrown unchanged.
                try {
                    page.serve(request, response);
                } catch (IOException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }), path);
    }

    // ---- projects

    private static void browseProjects(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Every link is prefixed with the context path, so the pages work under /jira or any other
        // mount.
        String base = request.getContextPath();
        StringBuilder body = new StringBuilder("<table><tr><th>Key</th><th>Name</th><th>Category</th><th></th></tr>");
        // One row per project. A project without a category gets an empty cell, and keys and names
        // are escaped before they go into the HTML.
        for (Project project : Host.component(ProjectManager.class).getProjectObjects()) {
            body.append("<tr><td>").append(Web.esc(project.getKey())).append("</td><td>").append(Web.esc(project.getName()))
                    .append("</td><td>").append(project.getProjectCategory() == null ? "" : Web.esc(project.getProjectCategory().getName()))
                    .append("</td><td><a href=\"").append(base).append("/secure/project/ViewProject.jspa?key=").append(Web.esc(project.getKey()))
                    .append("\">Settings</a> <a href=\"").append(base).append("/projects/").append(Web.esc(project.getKey()))
                    .append("\">Project page</a> <a href=\"").append(base).append("/secure/CreateIssue.jspa?pid=").append(project.getId())
                    .append("\">Create issue</a></td></tr>");
        }
        // The table is closed here, and the whole body is then wrapped in the common page with its
        // navigation links.
        Web.html(response, page(request, "Projects", body.append("</table>").toString()));
    }

    /** GET: the form; POST: checks the values, runs the template's hook (validate, then configure on the new project). */
    private static void addProject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only ADMINISTER holders may use this page, for GET as well as POST. Everyone else gets a
        // 403 status with an error page instead of the form.
        if (!Host.component(GlobalPermissionManager.class).hasPermission(GlobalPermissionKey.ADMINISTER, Web.user())) {
            response.setStatus(403);
            Web.html(response, page(request, "Create project", "<p class=\"error\">Only administrators can create projects.</p>"));
            return;
        }
        // The key is upper-cased before it is checked, so "abc" becomes "ABC" and passes the
        // pattern.
        String key = param(request, "key").toUpperCase(Locale.ROOT);
        String name = param(request, "name");
        // The lead defaults to the current user only when the parameter is absent, as on the first
        // GET. A submitted empty lead stays "" and fails the user lookup below.
        String lead = request.getParameter("lead") == null ? Web.user().getUsername() : param(request, "lead");
        Map<String, String> errors = new LinkedHashMap<>();
        // A GET only shows the form with the defaults. Only a POST checks the values and may
        // create the project.
        if ("POST".equals(request.getMethod())) {
            ProjectManager projects = Host.component(ProjectManager.class);
            // The lead is looked up before the other checks run, so all three errors can be
            // reported together.
            ApplicationUser leadUser = Host.component(UserManager.class).getUserByName(lead);
            // One letter followed by 1 to 9 letters or digits gives 2 to 10 characters. "A1"
            // passes, while "A" and "1A" fail.
            if (!key.matches("[A-Z][A-Z0-9]{1,9}")) {
                errors.put("key", "The key must be 2 to 10 letters or digits, beginning with a letter.");
            } else if (projects.getProjectObjByKey(key) != null) {
                errors.put("key", "A project with the key '" + key + "' exists already.");
            }
            if (name.isEmpty()) {
                errors.put("name", "You must specify a valid project name.");
            }
            if (leadUser == null) {
                errors.put("lead", "The user '" + lead + "' does not exist.");
            }
            // The hook's validate runs before the project exists, and configure runs afterwards on
            // the newly created project. Both use the same new hook instance.
            if (errors.isEmpty()) {
                AddProjectHook hook = (AddProjectHook) Host.create(projectHook);
                hook.validate(new ValidateData());
                Project project = projects.createProject(key, name, leadUser);
                hook.configure(new ConfigureData(project));
                // Redirecting after a successful POST means that reloading the settings page does
                // not submit the form again.
                response.sendRedirect(request.getContextPath() + "/secure/project/ViewProject.jspa?key=" + project.getKey());
                return;
            }
        }
        // On a GET, or after a failed POST, the form shows the entered values again. Each row
        // shows the error stored under its field name.
        StringBuilder body = new StringBuilder(form(request, "/secure/admin/AddProject.jspa", "post"));
        body.append(row("Key", "key", errors, input("key", key)));
        body.append(row("Name", "name", errors, input("name", name)));
        body.append(row("Lead", "lead", errors, input("lead", lead)));
        Web.html(response, page(request, "Create project", body.append("</table><input type=\"submit\" value=\"Create\"></form>").toString()));
    }

    /** The project's settings: avatar, category, screens, field configuration, custom fields and issues. */
    private static void viewProject(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // An unknown or missing key finds no project and answers 404.
        Project project = Host.component(ProjectManager.class).getProjectObjByKey(param(request, "key"));
        if (project == null) {
            response.sendError(404);
            return;
        }
        String base = request.getContextPath();
        CustomFieldManager fields = Host.component(CustomFieldManager.class);
        StringBuilder body = new StringBuilder("<table>");
        // The avatar row appears only when the project has an avatar.
        if (project.getAvatar() != null) {
            body.append("<tr><th>Avatar</th><td id=\"avatar\">").append(Web.esc(project.getAvatar().getFileName())).append("</td></tr>");
        }
        body.append("<tr><th>Lead</th><td>").append(Web.esc(project.getLeadUserName())).append("</td></tr>")
                .append("<tr><th>Category</th><td id=\"category\">").append(project.getProjectCategory() == null ? ""
                        : Web.esc(project.getProjectCategory().getName())).append("</td></tr>");
        // Without an issue type screen scheme, the cell stays empty and no list is written.
        IssueTypeScreenScheme screenScheme = Host.component(IssueTypeScreenSchemeManager.class).getIssueTypeScreenScheme(project);
        body.append("<tr><th>Issue type screen scheme</th><td id=\"screen-scheme\">");
        if (screenScheme != null) {
            body.append(Web.esc(screenScheme.getName())).append("<ul>");
            for (IssueTypeScreenSchemeEntity entity : screenScheme.getEntities()) {
                for (FieldScreenSchemeItem item : entity.getFieldScreenScheme().getFieldScreenSchemeItems()) {
                    body.append("<li>").append(Web.esc(entity.getFieldScreenScheme().getName())).append(": screen ")
                            .append(Web.esc(item.getFieldScreen().getName()));
                    for (FieldScreenTab tab : item.getFieldScreen().getTabs()) {
                        // Tab field ids that name a custom field are shown by that field's name.
                        // Any other id, such as a system field's, is shown as the raw id.
                        body.append(", tab ").append(Web.esc(tab.getName())).append(": ").append(Web.esc(tab.getFieldIds().stream()
                                .map(id -> fields.getCustomFieldObject(id) == null ? id : fields.getCustomFieldObject(id).getName())
                                .collect(Collectors.joining(", "))));
                    }
                    body.append("</li>");
                }
            }
            body.append("</ul>");
        }
        // The field configuration scheme follows the same pattern: without one, its cell stays
        // empty.
        FieldLayoutScheme layoutScheme = Host.component(FieldLayoutManager.class).getFieldLayoutSchemeOf(project);
        body.append("</td></tr><tr><th>Field configuration scheme</th><td id=\"field-configuration-scheme\">");
        if (layoutScheme != null) {
            body.append(Web.esc(layoutScheme.getName())).append("<ul>");
            for (FieldLayoutSchemeEntity entity : layoutScheme.getEntities()) {
                // The layout id is resolved by scanning the editable layouts. An unknown id gives
                // null, and the entry then shows nothing after the colon.
                EditableFieldLayout layout = layout(entity.getFieldLayoutId());
                // An entity without an issue type is the scheme's default entry and is labelled
                // "All issue types". Required fields are listed by name.
                body.append("<li>").append(entity.getIssueTypeObject() == null ? "All issue types" : Web.esc(entity.getIssueTypeObject().getName()))
                        .append(": ").append(layout == null ? "" : Web.esc(layout.getName()) + ", required: " + Web.esc(layout.getFieldLayoutItems()
                                .stream().filter(FieldLayoutItem::isRequired).map(i -> i.getOrderableField().getName())
                                .collect(Collectors.joining(", ")))).append("</li>");
            }
            body.append("</ul>");
        }
        body.append("</td></tr><tr><th>Issue types and their custom fields</th><td><ul id=\"issue-types\">");
        // Every issue type is listed with the custom fields fieldsFor gives it: the global fields
        // plus those associated with that type.
        for (IssueType type : Host.component(ConstantsManager.class).getAllIssueTypeObjects()) {
            body.append("<li>").append(Web.esc(type.getName())).append(": ").append(Web.esc(fieldsFor(type).stream()
                    .map(f -> f.getName() + " (" + f.getCustomFieldType().getName() + ")").collect(Collectors.joining(", ")))).append("</li>");
        }
        body.append("</ul></td></tr><tr><th>Issues</th><td>");
        IssueManager issues = Host.component(IssueManager.class);
        // Issues are listed by the ids the issue manager holds for the project, each as a link to
        // its /browse page.
        for (Long id : issues.getIssueIdsForProject(project.getId())) {
            Issue issue = issues.getIssueObject(id);
            body.append("<a href=\"").append(base).append("/browse/").append(Web.esc(issue.getKey())).append("\">")
                    .append(Web.esc(issue.getKey())).append("</a> ").append(Web.esc(issue.getSummary())).append("<br>");
        }
        body.append("</td></tr></table><p><a href=\"").append(base).append("/secure/CreateIssue.jspa?pid=").append(project.getId())
                .append("\">Create issue</a> <a href=\"").append(base).append("/projects/").append(Web.esc(project.getKey()))
                .append("\">Project page</a></p>");
        Web.html(response, page(request, "[" + project.getKey() + "] " + project.getName(), body.toString()));
    }

    // ---- issues

    /** GET without a project and type: choose them; then the form; POST: checks and creates the issue. */
    private static void createIssue(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // number turns a missing or non-numeric pid into null instead of throwing.
        Project project = Host.component(ProjectManager.class).getProjectObj(number(request.getParameter("pid")));
        IssueType type = Host.component(ConstantsManager.class).getIssueType(request.getParameter("issuetype"));
        // If the project or issue type is missing, a chooser is shown instead. Its form uses GET,
        // so the choice comes back to this same page as query parameters.
        if (project == null || type == null) {
            Map<String, String> projects = new LinkedHashMap<>();
            Host.component(ProjectManager.class).getProjectObjects()
                    .forEach(p -> projects.put(String.valueOf(p.getId()), "[" + p.getKey() + "] " + p.getName()));
            Map<String, String> types = new LinkedHashMap<>();
            Host.component(ConstantsManager.class).getAllIssueTypeObjects().forEach(t -> types.put(t.getId(), t.getName()));
            Web.html(response, page(request, "Create issue", form(request, "/secure/CreateIssue.jspa", "get")
                    + row("Project", "pid", Map.of(), select("pid", request.getParameter("pid"), projects))
                    + row("Issue type", "issuetype", Map.of(), select("issuetype", request.getParameter("issuetype"), types))
                    + "</table><input type=\"submit\" value=\"Next\"></form>"));
            return;
        }
        // errors are keyed by field name or id. shown holds the values to display again in the
        // form after a failed POST.
        Map<String, String> errors = new LinkedHashMap<>();
        Map<String, Object> shown = new HashMap<>();
        if ("POST".equals(request.getMethod())) {
            if (param(request, "summary").isEmpty()) {
                errors.put("summary", "You must specify a summary of the issue.");
            }
            // The due date is optional: an empty field leaves it null.
            Timestamp due = null;
            try {
                // Parsing is strict, so a day such as the 30th of February is rejected instead of
                // rolling over into March.
                due = param(request, "duedate").isEmpty() ? null : parseDate(param(request, "duedate"), "yyyy-MM-dd");
            } catch (ParseException e) {
                errors.put("duedate", "Invalid date format. Please enter the date in the format yyyy-MM-dd.");
            }
            // The custom fields are read even when the summary or due date already failed, so the
            // form reports every error at once.
            Map<CustomField, Object> values = readFields(request, project, type, errors, shown);
            if (errors.isEmpty()) {
                MutableIssue issue = Host.component(IssueManager.class).createIssue(project, type, param(request, "summary"), Web.user());
                issue.setDueDate(due);
                // A new issue is given the first status in the constants manager's order.
                issue.setStatus(Host.component(ConstantsManager.class).getStatuses().iterator().next());
                // readFields stores null for an empty optional host-type field, so that field's
                // value is set to null.
                values.forEach(issue::setCustomFieldValue);
                response.sendRedirect(request.getContextPath() + "/browse/" + issue.getKey());
                return;
            }
        }
        // The hidden pid and issuetype carry the chosen project and type into the POST. The
        // project and type rows have the name "", so no error is ever shown under them.
        StringBuilder body = new StringBuilder(form(request, "/secure/CreateIssue.jspa", "post"))
                .append("<input type=\"hidden\" name=\"pid\" value=\"").append(project.getId()).append("\">")
                .append("<input type=\"hidden\" name=\"issuetype\" value=\"").append(Web.esc(type.getId())).append("\">")
                .append(row("Project", "", errors, Web.esc(project.getName()))).append(row("Issue type", "", errors, Web.esc(type.getName())))
                .append(row("Summary", "summary", errors, input("summary", param(request, "summary"))))
                .append(row("Due date (yyyy-MM-dd)", "duedate", errors, input("duedate", param(request, "duedate"))));
        // After a failed POST, shown supplies each field's submitted value; on a GET, shown is
        // empty and every field starts with null.
        for (CustomField field : fieldsFor(type)) {
            body.append(row(field.getName(), field.getId(), errors, editField(field, null, project, type, shown.get(field.getId()))));
        }
        Web.html(response, page(request, "Create issue", body.append("</table><input type=\"submit\" value=\"Create\"></form>").toString()));
    }

    /** GET: the issue's custom field values in their edit forms; POST: checks and stores them. */
    private static void editIssue(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The issue is looked up by the key parameter. A missing key is read as "" and finds
        // nothing, which answers 404.
        MutableIssue issue = Host.component(IssueManager.class).getIssueObject(param(request, "key"));
        if (issue == null) {
            response.sendError(404);
            return;
        }
        Map<String, String> errors = new LinkedHashMap<>();
        Map<String, Object> shown = new HashMap<>();
        if ("POST".equals(request.getMethod())) {
            // The fields, and whether each is required, come from the issue's own project and
            // issue type.
            Map<CustomField, Object> values = readFields(request, issue.getProjectObject(), issue.getIssueType(), errors, shown);
            if (errors.isEmpty()) {
                values.forEach(issue::setCustomFieldValue);
                // The updated time changes only when the values are actually stored.
                issue.setUpdated(new Timestamp(System.currentTimeMillis()));
                response.sendRedirect(request.getContextPath() + "/browse/" + issue.getKey());
                return;
            }
        }
        StringBuilder body = new StringBuilder(form(request, "/secure/EditIssue.jspa", "post"))
                .append("<input type=\"hidden\" name=\"key\" value=\"").append(Web.esc(issue.getKey())).append("\">");
        for (CustomField field : fieldsFor(issue.getIssueType())) {
            // The value to show depends on the case: the submitted value after a failed POST;
            // otherwise the raw stored value for a plug-in type, whose template renders it;
            // otherwise the host type's value formatted as text for the text box.
            Object value = shown.containsKey(field.getId()) ? shown.get(field.getId())
                    : field.getCustomFieldType() instanceof AbstractMultiCFType ? issue.getCustomFieldValue(field)
                    : format(field, issue.getCustomFieldValue(field));
            body.append(row(field.getName(), field.getId(), errors,
                    editField(field, issue, issue.getProjectObject(), issue.getIssueType(), value)));
        }
        Web.html(response, page(request, "Edit " + issue.getKey(), body.append("</table><input type=\"submit\" value=\"Update\"></form>").toString()));
    }

    /** GET: the statuses to move to; POST: runs the validator configured on the move, then moves the issue. */
    private static void moveIssue(HttpServletRequest request, HttpServletResponse response) throws Exception {
        MutableIssue issue = Host.component(IssueManager.class).getIssueObject(param(request, "key"));
        if (issue == null) {
            response.sendError(404);
            return;
        }
        Map<String, String> errors = new LinkedHashMap<>();
        // An unknown or missing status id gives a null target.
        Status target = Host.component(ConstantsManager.class).getStatus(request.getParameter("status"));
        // A POST without a valid target makes no move and shows no error; it simply shows the form
        // again.
        if ("POST".equals(request.getMethod()) && target != null) {
            // The transition's validators run here; their messages block the move.
            List<String> messages = WorkflowPages.validate(issue, target.getName());
            // An empty list from the validators allows the move. Otherwise all their messages are
            // joined with spaces into the status error.
            if (messages.isEmpty()) {
                issue.setStatus(target);
                issue.setUpdated(new Timestamp(System.currentTimeMillis()));
                response.sendRedirect(request.getContextPath() + "/browse/" + issue.getKey());
                return;
            }
            errors.put("status", String.join(" ", messages));
        }
        Map<String, String> statuses = new LinkedHashMap<>();
        // The issue's current status is left out of the choices, so the list holds only real
        // moves.
        Host.component(ConstantsManager.class).getStatuses().stream().filter(s -> !s.equals(issue.getStatus()))
                .forEach(s -> statuses.put(s.getId(), s.getName()));
        Web.html(response, page(request, "Move " + issue.getKey(), form(request, "/secure/MoveIssue.jspa", "post")
                + "<input type=\"hidden\" name=\"key\" value=\"" + Web.esc(issue.getKey()) + "\">"
                + row("Status", "", errors, issue.getStatus() == null ? "" : Web.esc(issue.getStatus().getName()))
                + row("Move to", "status", errors, select("status", request.getParameter("status"), statuses))
                + "</table><input type=\"submit\" value=\"Move\"></form>"));
    }

    /** /browse/KEY-n: the issue's fields, its custom field values through their types' views, and its comments. */
    private static void viewIssue(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The path info "/KEY-1" becomes "KEY-1". String.valueOf turns a null path info into
        // "null", and its substring "ull" matches no issue, so the page answers 404 instead of
        // throwing.
        Issue issue = Host.component(IssueManager.class).getIssueObject(String.valueOf(request.getPathInfo()).substring(1));
        if (issue == null) {
            response.sendError(404);
            return;
        }
        String base = request.getContextPath();
        StringBuilder body = new StringBuilder("<table>")
                .append(row("Project", "", Map.of(), "<a href=\"" + base + "/projects/" + Web.esc(issue.getProjectObject().getKey()) + "\">"
                        + Web.esc(issue.getProjectObject().getName()) + "</a>"))
                .append(row("Type", "", Map.of(), Web.esc(issue.getIssueType().getName())))
                .append(row("Status", "", Map.of(), issue.getStatus() == null ? "" : Web.esc(issue.getStatus().getName())))
                .append(row("Reporter", "", Map.of(), issue.getReporter() == null ? "" : Web.esc(issue.getReporter().getDisplayName())))
                .append(row("Created", "", Map.of(), Web.esc(formatDate(issue.getCreated(), "yyyy-MM-dd HH:mm"))))
                .append(row("Updated", "", Map.of(), Web.esc(formatDate(issue.getUpdated(), "yyyy-MM-dd HH:mm"))))
                .append(row("Due", "", Map.of(), Web.esc(formatDate(issue.getDueDate(), "yyyy-MM-dd"))));
        // Only custom fields that hold a value are shown, each through its type's view.
        for (CustomField field : fieldsFor(issue.getIssueType())) {
            Object value = issue.getCustomFieldValue(field);
            if (value != null) {
                body.append(row(field.getName(), field.getId(), Map.of(), viewField(field, issue, value)));
            }
        }
        body.append("</table><h2>Comments</h2>");
        // Comments are listed in the order the comment manager returns them. A comment without an
        // author gets an empty name.
        for (Comment comment : Host.component(CommentManager.class).getComments(issue)) {
            body.append("<div class=\"comment\"><b>").append(Web.esc(comment.getAuthorApplicationUser() == null ? ""
                    : comment.getAuthorApplicationUser().getDisplayName())).append("</b><p>").append(Web.esc(comment.getBody())).append("</p></div>");
        }
        // The key is escaped once here and reused in all three links.
        String key = Web.esc(issue.getKey());
        body.append("<p><a href=\"").append(base).append("/secure/EditIssue.jspa?key=").append(key).append("\">Edit</a> ")
                .append("<a href=\"").append(base).append("/secure/MoveIssue.jspa?key=").append(key).append("\">Move</a> ")
                .append("<a href=\"").append(base).append("/rest/api/2/issue/").append(key).append("\">REST JSON</a></p>");
        Web.html(response, page(request, "[" + issue.getKey() + "] " + issue.getSummary(), body.toString()));
    }

    /** /rest/api/2/issue/KEY-n: the issue as JSON; a REST-aware type writes its own field's value. */
    private static void issueJson(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The issue is found from the path in the same way as on the issue page.
        Issue issue = Host.component(IssueManager.class).getIssueObject(String.valueOf(request.getPathInfo()).substring(1));
        // A user without browse permission gets the same 404 as for a missing issue, so the two
        // cases cannot be told apart.
        if (issue == null || !Host.component(PermissionManager.class).hasPermission(ProjectPermissions.BROWSE_PROJECTS,
                issue.getProjectObject(), Web.user())) {
            response.sendError(404);
            return;
        }
        JiraBaseUrls urls = Host.component(JiraBaseUrls.class);
        // The created and updated times carry milliseconds and the zone offset; a null one becomes
        // "". A missing due date or status becomes JSON null, so the key is still present.
        JSONObject fields = new JSONObject()
                .put("summary", issue.getSummary())
                .put("project", new JSONObject(ProjectJsonBean.shortBeans(List.of(issue.getProjectObject()), urls).iterator().next()))
                .put("issuetype", new JSONObject().put("id", issue.getIssueType().getId()).put("name", issue.getIssueType().getName()))
                .put("status", issue.getStatus() == null ? JSONObject.NULL
                        : new JSONObject().put("id", issue.getStatus().getId()).put("name", issue.getStatus().getName()))
                .put("created", formatDate(issue.getCreated(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"))
                .put("updated", formatDate(issue.getUpdated(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"))
                .put("duedate", issue.getDueDate() == null ? JSONObject.NULL : formatDate(issue.getDueDate(), "yyyy-MM-dd"));
        for (CustomField field : fieldsFor(issue.getIssueType())) {
            Object value = issue.getCustomFieldValue(field);
            // A REST-aware type supplies its own standard JSON data in place of the stored value.
            // Host date values are turned into the same text their fields show.
            if (field.getCustomFieldType() instanceof RestAwareCustomFieldType rest) {
                value = rest.getJsonFromIssue(field, issue, false, layoutItem(issue.getProjectObject(), issue.getIssueType(), field))
                        .getStandardData().getData();
            } else if (value instanceof Date) {
                value = format(field, value);
            }
            // Collections become JSON arrays, and null becomes JSONObject.NULL so the field's key
            // is kept. Other values go through JSONObject.wrap.
            fields.put(field.getId(), value instanceof Collection ? new JSONArray((Collection<?>) value)
                    : value == null ? JSONObject.NULL : JSONObject.wrap(value));
        }
        // The id is written as a string, and self is the REST base URL plus "issue/" plus that id.
        JSONObject json = new JSONObject().put("id", String.valueOf(issue.getId())).put("key", issue.getKey())
                .put("self", urls.restApi2BaseUrl() + "issue/" + issue.getId()).put("fields", fields);
        response.setContentType("application/json;charset=UTF-8");
        // The JSON is written indented by two spaces, after the content type has been set.
        response.getWriter().write(json.toString(2));
    }

    // ---- custom fields

    /** The custom fields for the issue type: those for all types and those for this one. */
    private static List<CustomField> fieldsFor(IssueType type) {
        // A custom field with no associated issue types applies to every type. The order of the
        // custom field manager is kept.
        return Host.component(CustomFieldManager.class).getCustomFieldObjects().stream()
                .filter(f -> f.getAssociatedIssueTypes().isEmpty() || f.getAssociatedIssueTypes().contains(type))
                .collect(Collectors.toList());
    }

    /** The field's item in the project's field configuration for the issue type (the default: not required). */
    private static FieldLayoutItem layoutItem(Project project, IssueType type, CustomField field) {
        // Without a scheme there are no entities, so the layout is null and the fallback item
        // below is returned.
        FieldLayoutScheme scheme = Host.component(FieldLayoutManager.class).getFieldLayoutSchemeOf(project);
        Long layoutId = null;
        for (FieldLayoutSchemeEntity entity : scheme == null ? List.<FieldLayoutSchemeEntity>of() : scheme.getEntities()) {
            IssueType entityType = entity.getIssueTypeObject();
            // An entry for this issue type always wins. The default entry, which has no type,
            // counts only while nothing is chosen yet. For entries [default 10, Bug 20], Bug gets
            // 20 and Task gets 10; for [Bug 20, default 10], Bug keeps 20 because the default is
            // skipped once a layout id is set.
            if (entityType == null && layoutId == null || entityType != null && entityType.getId().equals(type.getId())) {
                layoutId = entity.getFieldLayoutId();
            }
        }
        EditableFieldLayout layout = layout(layoutId);
        if (layout != null) {
            for (FieldLayoutItem item : layout.getFieldLayoutItems()) {
                // Fields are matched by id within the chosen layout.
                if (item.getOrderableField().getId().equals(field.getId())) {
                    return item;
                }
            }
        }
        // A field with no item in the layout gets a built item that names only the field.
        return new FieldLayoutItemImpl.Builder().setOrderableField(field).build();
    }

    /**
     * A linear search over the editable layouts. A null id equals no layout id, so it gives null.
     */
    private static EditableFieldLayout layout(Long id) {
        return Host.component(FieldLayoutManager.class).getEditableFieldLayouts().stream()
                .filter(l -> l.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Reads, checks and converts the submitted values of the issue type's custom fields. Errors go by field id; what
     * the form shows again goes into shown (a plug-in type's string value, else the text).
     */
    private static Map<CustomField, Object> readFields(HttpServletRequest request, Project project, IssueType type,
                                                       Map<String, String> errors, Map<String, Object> shown) {
        // A LinkedHashMap keeps the values in the same field order as fieldsFor, so they are
        // stored on the issue in that order.
        Map<CustomField, Object> values = new LinkedHashMap<>();
        for (CustomField field : fieldsFor(type)) {
            String[] submitted = request.getParameterValues(field.getId());
            // Blank submitted values are dropped. For example, ["", " a"] becomes [" a"], and an
            // absent parameter gives an empty list.
            List<String> texts = submitted == null ? List.of() : Arrays.stream(submitted).filter(s -> !s.isBlank()).collect(Collectors.toList());
            boolean required = layoutItem(project, type, field).isRequired();
            if (field.getCustomFieldType() instanceof AbstractMultiCFType<?> multi) {
                Map<String, List<String>> params = new HashMap<>();
                // All the texts go under the null key of the parameters given to the type for
                // reading, checking and converting.
                params.put(null, texts);
                CustomFieldParams fieldParams = new CustomFieldParams(params);
                // The type's own string form of the submitted parameters is kept, so that the edit
                // template can show the entry again.
                shown.put(field.getId(), multi.getStringValueFromCustomFieldParams(fieldParams));
                ErrorCollection fieldErrors = new ErrorCollection();
                multi.validateFromParams(fieldParams, fieldErrors, field.getRelevantConfig(null));
                // The type's errors are copied under the keys it reports them with.
                errors.putAll(fieldErrors.getErrors());
                try {
                    // A value is converted only when the type's check passed. A
                    // FieldValidationException thrown during conversion is still recorded under
                    // the field id.
                    if (!fieldErrors.hasAnyErrors()) {
                        values.put(field, multi.getValueFromCustomFieldParams(fieldParams));
                    }
                } catch (FieldValidationException e) {
                    errors.put(field.getId(), e.getMessage());
                }
                continue;
            }
            // Host types use the first non-blank value, trimmed; any further values are ignored.
            String text = texts.isEmpty() ? "" : texts.get(0).trim();
            shown.put(field.getId(), text);
            // An empty value is an error for a required field. For an optional one, null is
            // stored, which clears the field.
            if (text.isEmpty()) {
                if (required) {
                    errors.put(field.getId(), field.getName() + " is required.");
                } else {
                    values.put(field, null);
                }
                continue;
            }
            String key = field.getCustomFieldType().getKey();
            try {
                // The type key decides the conversion. A date picker parses "yyyy-MM-dd", a
                // date-time parses "yyyy-MM-dd HH:mm", and a number becomes a Double, so "1.50"
                // becomes 1.5. Any other type keeps the text.
                values.put(field, SystemFieldType.DATE_PICKER.equals(key) ? parseDate(text, "yyyy-MM-dd")
                        : SystemFieldType.DATE_TIME.equals(key) ? parseDate(text, "yyyy-MM-dd HH:mm")
                        : SystemFieldType.NUMBER.equals(key) ? (Object) Double.valueOf(text) : text);
            } catch (ParseException e) {
                // Only the two date branches can throw ParseException, so the message names the
                // pattern of whichever date branch it was.
                errors.put(field.getId(), "Invalid date format. Please enter the date in the format "
                        + (SystemFieldType.DATE_PICKER.equals(key) ? "yyyy-MM-dd." : "yyyy-MM-dd HH:mm."));
            } catch (NumberFormatException e) {
                // A number that does not parse, such as "abc", is reported with the text quoted
                // back.
                errors.put(field.getId(), "'" + text + "' is an invalid number.");
            }
        }
        return values;
    }

    /** A plug-in type's edit template; the host's own types as a text box. */
    private static String editField(CustomField field, Issue issue, Project project, IssueType type, Object value) {
        // A plug-in type renders its "edit" template from the locations collected by start. Its
        // own Velocity parameters are merged with the common context.
        if (field.getCustomFieldType() instanceof AbstractMultiCFType<?> multi) {
            return Web.render(typeTemplates.get(multi.getKey()).get("edit"),
                    fieldContext(multi.getVelocityParameters(issue, field, layoutItem(project, type, field)), field, issue, value));
        }
        // A host type gets a plain text box holding the text it was given; null shows as empty.
        return input(field.getId(), value == null ? "" : String.valueOf(value));
    }

    /** A plug-in type's view template; the host's own types as text. */
    private static String viewField(CustomField field, Issue issue, Object value) {
        if (field.getCustomFieldType() instanceof AbstractMultiCFType<?> multi) {
            return Web.render(typeTemplates.get(multi.getKey()).get("view"), fieldContext(multi.getVelocityParameters(issue, field,
                    layoutItem(issue.getProjectObject(), issue.getIssueType(), field)), field, issue, value));
        }
        // A host type's value is escaped after format has turned it into text.
        return Web.esc(format(field, value));
    }

    private static Map<String, Object> fieldContext(Map<String, Object> params, CustomField field, Issue issue, Object value) {
        // The type's parameter map is copied, so it is not changed. The four fixed entries are put
        // afterwards and replace any parameter of the same name.
        Map<String, Object> context = new HashMap<>(params);
        context.put("customField", field);
        context.put("issue", issue);
        context.put("value", value);
        context.put("textutils", new TextUtils());
        // The baseurl offered to templates is the jira.baseurl application property.
        context.put("baseurl", ComponentAccessor.getComponent(ApplicationProperties.class).getString("jira.baseurl"));
        return context;
    }

    /** The text of a host type's value: dates as yyyy-MM-dd (with the time for date-time fields), numbers plainly. */
    private static String format(CustomField field, Object value) {
        if (value instanceof Date date) {
            // A date-time field keeps its minutes, for example "yyyy-MM-dd HH:mm", while any other
            // date shows only the day.
            return formatDate(date, SystemFieldType.DATE_TIME.equals(field.getCustomFieldType().getKey()) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
        } else if (value instanceof Number n) {
            // "0.##########" with Locale.ROOT symbols gives a dot separator, no grouping and at
            // most ten decimals. So 3.0 prints as "3" and 2.50 as "2.5", whatever the default
            // locale.
            return new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(n);
        }
        // Any other value prints with String.valueOf, and null prints as "".
        return value == null ? "" : String.valueOf(value);
    }

    // ---- small helpers

    private static Timestamp parseDate(String text, String pattern) throws ParseException {
        // Non-lenient parsing rejects out-of-range parts instead of rolling them over. The text is
        // read in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return new Timestamp(format.parse(text).getTime());
    }

    private static String formatDate(Date date, String pattern) {
        // A null date gives "", so optional dates render as empty cells. A new SimpleDateFormat is
        // made on every call, because that class is not thread-safe.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    private static Long number(String text) {
        // A null or non-numeric text gives null instead of an exception.
        try {
            return text == null ? null : Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String param(HttpServletRequest request, String name) {
        // An absent parameter gives "", and every value is trimmed, so callers can test for an
        // empty string instead of null.
        return request.getParameter(name) == null ? "" : request.getParameter(name).trim();
    }

    private static String page(HttpServletRequest request, String title, String body) {
        String base = request.getContextPath();
        // Each page starts with the same navigation links and shows the escaped title both in the
        // head and as the heading.
        return "<html><head><title>" + Web.esc(title) + "</title></head><body><p><a href=\"" + base + "/secure/BrowseProjects.jspa\">Projects</a> "
                + "<a href=\"" + base + "/secure/admin/AddProject.jspa\">Create project</a> "
                + "<a href=\"" + base + "/secure/CreateIssue.jspa\">Create issue</a> "
                + "<a href=\"" + base + "/secure/admin/workflows/validators\">Validators</a></p><h1>" + Web.esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String form(HttpServletRequest request, String path, String method) {
        // This opens both the form and its table. Every caller closes the table and the form after
        // its rows.
        return "<form method=\"" + method + "\" action=\"" + request.getContextPath() + path + "\"><table>";
    }

    private static String row(String label, String name, Map<String, String> errors, String control) {
        // The error is found by the row's name. Rows with the name "" never show one, because no
        // check stores an error under "".
        String error = errors.get(name);
        return "<tr><th>" + Web.esc(label) + "</th><td>" + control
                + (error == null ? "" : "<div class=\"error\" id=\"error-" + Web.esc(name) + "\">" + Web.esc(error) + "</div>") + "</td></tr>";
    }

    private static String input(String name, String value) {
        // The name and value are both escaped, so submitted text cannot break out of the
        // attribute.
        return "<input type=\"text\" name=\"" + Web.esc(name) + "\" value=\"" + Web.esc(value) + "\">";
    }

    private static String select(String name, String selected, Map<String, String> options) {
        StringBuilder html = new StringBuilder("<select name=\"").append(Web.esc(name)).append("\">");
        // An option is marked as selected when its value equals the selected string. A null
        // selection marks nothing, so the browser shows the first option.
        options.forEach((value, label) -> html.append("<option value=\"").append(Web.esc(value)).append("\"")
                .append(value.equals(selected) ? " selected" : "").append(">").append(Web.esc(label)).append("</option>"));
        return html.append("</select>").toString();
    }
}
