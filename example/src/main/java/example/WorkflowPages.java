// The host's minimal workflow and project pages for the support tracker (002_plugins): configure its workflow
// validator on a transition (the move of an issue to a status) through the factory's templates, run it when an
// issue moves, and the project page with the web item's condition and the web panel.
package example;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import standin.Host;

/**
 * Holds state that start fills once from the plugin descriptor. The servlets and validate only
 * read it afterwards, except the validators map, which POST requests write and the list page and
 * validate read.
 */
final class WorkflowPages {
    /** The validator configured on the move to each status (by lower-case status name). */
    private static final Map<String, ValidatorDescriptor> validators = new ConcurrentHashMap<>();
    /** The validator module's templates by resource name (input-parameters, edit-parameters, view). */
    private static final Map<String, String> templates = new HashMap<>();
    /**
     * Loaded in start from the workflow-validator module. A new factory is created for each
     * request, and a new validator for each validate call.
     */
    private static Class<?> factoryClass;
    private static Class<?> validatorClass;
    /**
     * Initialised once in start and then shared by every project page request.
     */
    private static Condition itemCondition;
    private static String itemLabel;
    private static String itemLink;
    private static WebPanel panel;

    private WorkflowPages() {
    }

    /** Reads the validator, web resource, web item and web panel modules of the descriptor and serves the pages. */
    static void start(ServletContextHandler context, ClassLoader loader, String pluginKey) throws Exception {
        // first and Web.elements select the module elements from this root.
        Element root = Web.descriptor(loader);
        // getElementsByTagName searches all descendants, so first returns the earliest match in
        // document order. It returns null when the tag is absent, because item(0) on an empty list
        // gives null. A missing module therefore fails on the next line with a
        // NullPointerException.
        Element validator = first(root, "workflow-validator");
        factoryClass = loader.loadClass(validator.getAttribute("class"));
        // trim drops the whitespace around the class name in pretty-printed XML.
        validatorClass = loader.loadClass(first(validator, "validator-class").getTextContent().trim());
        // Maps each resource name to its location. ValidatorServlet looks up the names
        // input-parameters, edit-parameters and view.
        for (Element resource : Web.elements(validator, "resource")) {
            templates.put(resource.getAttribute("name"), resource.getAttribute("location"));
        }
        SoyTemplateRenderer soy = Host.component(SoyTemplateRenderer.class);
        // Only resources with type "soy" are registered, each under pluginKey:webResourceKey. They
        // are added before the servlets are registered below, so they are in place before any
        // request.
        for (Element webResource : Web.elements(root, "web-resource")) {
            for (Element resource : Web.elements(webResource, "resource")) {
                if ("soy".equals(resource.getAttribute("type"))) {
                    soy.addSoyFile(pluginKey + ":" + webResource.getAttribute("key"),
                            loader.getResource(resource.getAttribute("location")));
                }
            }
        }
        Element item = first(root, "web-item");
        itemLabel = first(item, "label").getTextContent().trim();
        itemLink = first(item, "link").getTextContent().trim();
        itemCondition = (Condition) Host.create(loader.loadClass(first(item, "condition").getAttribute("class")));
        // The condition always gets an empty parameter map, so any parameters written for it in
        // the descriptor are not passed on.
        itemCondition.init(new HashMap<>());
        panel = (WebPanel) Host.create(loader.loadClass(first(root, "web-panel").getAttribute("class")));
        // With this mapping, getPathInfo returns the rest of the path, for example
        // "/validators/add".
        context.addServlet(new ServletHolder(new ValidatorServlet()), "/secure/admin/workflows/*");
        context.addServlet(new ServletHolder(new ProjectServlet()), "/projects/*");
    }

    /**
     * Runs the validator configured on the move to this status, with the issue and the stored args; the messages
     * of its InvalidInputException block the move (none: the issue may move).
     */
    static List<String> validate(Issue issue, String status) {
        // Keys are lower-cased here, on save and on the list page, so "In Progress" and "in
        // progress" share one validator.
        ValidatorDescriptor descriptor = validators.get(status.toLowerCase());
        if (descriptor == null) {
            // With no validator on this move, the empty list lets the issue move.
            return List.of();
        }
        // The validator sees only "issue" in transientVars. The property set argument is null.
        Map<String, Object> transientVars = new HashMap<>();
        transientVars.put("issue", issue);
        try {
            ((Validator) Host.create(validatorClass)).validate(transientVars, descriptor.getArgs(), null);
            return List.of();
        } catch (InvalidInputException e) {
            // Generic errors come first, then the values of the field errors, in the order the
            // exception's map gives them.
            List<String> messages = new ArrayList<>();
            for (Object error : e.getGenericErrors()) {
                messages.add(String.valueOf(error));
            }
            messages.addAll(e.getErrors().values());
            return messages;
        } catch (WorkflowException e) {
            // Any other workflow failure becomes one message. String.valueOf turns a null message
            // into "null".
            return List.of(String.valueOf(e.getMessage()));
        }
    }

    private static Element first(Element parent, String tag) {
        return (Element) parent.getElementsByTagName(tag).item(0);
    }

    /**
     * /secure/admin/workflows/validators: the transitions (a move to each status) with their validator's view;
     * /validators/add and /validators/edit?status=..: the factory's input or edit form, saved by POST.
     */
    private static final class ValidatorServlet extends HttpServlet {
        /**
         * service handles every HTTP method, so the administrator check guards the form pages and
         * POST saves alike.
         */
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (!Host.component(GlobalPermissionManager.class).hasPermission(GlobalPermissionKey.ADMINISTER, Web.user())) {
                response.sendError(403, "Administrators only");
                return;
            }
            // A null path becomes "", which matches no page and falls through to 404.
            String page = request.getPathInfo() == null ? "" : request.getPathInfo();
            String status = request.getParameter("status");
            AbstractWorkflowPluginFactory factory = (AbstractWorkflowPluginFactory) Host.create(factoryClass);
            String base = request.getContextPath() + "/secure/admin/workflows/validators";
            // A POST that carries a status saves, whatever its path; without a status it is
            // treated as a page request.
            if ("POST".equals(request.getMethod()) && status != null) {
                // getParameterMap holds String[] values, so each form field reaches the factory as
                // an array, for example "limit" mapping to {"5"}.
                Map<String, Object> form = new HashMap<>(request.getParameterMap());
                try {
                    ValidatorDescriptor descriptor = new ValidatorDescriptor();
                    descriptor.setType("class");
                    // "class.name" is put first, so a factory parameter with the same name would
                    // replace it through putAll.
                    descriptor.getArgs().put("class.name", validatorClass.getName());
                    descriptor.getArgs().putAll(((WorkflowPluginValidatorFactory) factory).getDescriptorParams(form));
                    // put replaces any earlier validator for the status, so add and edit both save
                    // here. It runs only after getDescriptorParams returns.
                    validators.put(status.toLowerCase(), descriptor);
                    response.sendRedirect(base);
                } catch (IllegalArgumentException e) {
                    Web.html(response, "<html><body><p class=\"error\">" + Web.esc(e.getMessage())
                            + "</p><a href=\"" + base + "\">Back</a></body></html>");
                }
                return;
            }
            StringBuilder html = new StringBuilder("<html><body>");
            if (page.equals("/validators/add") || page.equals("/validators/edit")) {
                boolean add = page.endsWith("add");
                // String.valueOf turns a missing status into the key "null", so the lookup misses.
                // Edit then gives 404, while add renders the input form with a null descriptor.
                ValidatorDescriptor descriptor = validators.get(String.valueOf(status).toLowerCase());
                if (!add && descriptor == null) {
                    response.sendError(404);
                    return;
                }
                // The hidden status field posts back to base, and the POST branch above handles it
                // before any path check.
                html.append("<h1>Credit validator on the move to ").append(Web.esc(status)).append("</h1>")
                        .append("<form method=\"post\" action=\"").append(base).append("\">")
                        .append("<input type=\"hidden\" name=\"status\" value=\"").append(Web.esc(status)).append("\">")
                        .append(Web.render(templates.get(add ? "input-parameters" : "edit-parameters"),
                                factory.getVelocityParams(add ? "input" : "edit", descriptor)))
                        .append("<input type=\"submit\" value=\"").append(add ? "Add" : "Update").append("\"></form>");
            } else if (page.equals("/validators")) {
                html.append("<h1>Transitions</h1><table>");
                // One row per status known to ConstantsManager, each showing either an add link or
                // the view template with an edit link.
                for (Status target : Host.component(ConstantsManager.class).getStatuses()) {
                    ValidatorDescriptor descriptor = validators.get(target.getName().toLowerCase());
                    // URLEncoder encodes a space as "+", so "In Progress" becomes
                    // "?status=In+Progress", and getParameter decodes it back.
                    String query = "?status=" + java.net.URLEncoder.encode(target.getName(), "UTF-8");
                    html.append("<tr><td>Move to ").append(Web.esc(target.getName())).append("</td><td>");
                    if (descriptor == null) {
                        html.append("<a href=\"").append(base).append("/add").append(query).append("\">Add the credit validator</a>");
                    } else {
                        html.append(Web.render(templates.get("view"), factory.getVelocityParams("view", descriptor)))
                                .append(" <a href=\"").append(base).append("/edit").append(query).append("\">Edit</a>");
                    }
                    html.append("</td></tr>");
                }
                html.append("</table>");
            } else {
                response.sendError(404);
                return;
            }
            Web.html(response, html.append("</body></html>").toString());
        }
    }

    /** /projects/<KEY>: the project page with the web item (when its condition holds) and the web panel. */
    private static final class ProjectServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // "/ABC" gives the key "ABC". Both a null path and "/" give "", which finds no project
            // and returns 404.
            String key = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            Project project = Host.component(ProjectManager.class).getProjectObjByKey(key);
            if (project == null) {
                response.sendError(404);
                return;
            }
            // The condition and the panel receive the same map, holding "project" and "user".
            Map<String, Object> context = new HashMap<>();
            context.put("project", project);
            context.put("user", Web.user());
            StringBuilder html = new StringBuilder("<html><body><h1>[").append(Web.esc(project.getKey())).append("] ")
                    .append(Web.esc(project.getName())).append("</h1>");
            // The item is added only when the condition returns true. Its href is the context path
            // followed by the descriptor's link.
            if (itemCondition.shouldDisplay(context)) {
                html.append("<p><a id=\"support-item\" href=\"").append(request.getContextPath()).append(itemLink)
                        .append("\">").append(Web.esc(itemLabel)).append("</a></p>");
            }
            StringWriter panelHtml = new StringWriter();
            // The panel's HTML is buffered so it can be appended after the heading and the
            // optional item.
            panel.writeHtml(panelHtml, context);
            Web.html(response, html.append(panelHtml).append("</body></html>").toString());
        }
    }
}
