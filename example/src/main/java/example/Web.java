// The example's share of the host's web layer: Jetty with HTTP Basic auth, the plug-ins' REST resources
// through Jersey (created per request by the stand-in container), their servlets, and their web actions
// (/secure/<Action>!<command>.jspa) shown through the views their descriptors declare.
package example;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import standin.Host;
import standin.Http;

/**
 * Static web helpers; actions must be called to register web actions before ActionServlet can
 * serve them, and the servlets in context reach the plug-ins' code only through the paths
 * registered here.
 */
public final class Web {
    /**
     * Action alias to its class and views, filled by actions and read on every /secure request; it
     * is static, so aliases from all plug-ins share one namespace and a later alias replaces an
     * earlier one.
     */
    private static final Map<String, ActionModule> actions = new HashMap<>();
    /**
     * Created on first use inside render, which is synchronized, so it is initialised once.
     */
    private static VelocityEngine velocity;

    private Web() {
    }

    /** The host's web context under /jira: Basic auth for the given users, the login page, web actions. */
    public static ServletContextHandler context(Map<String, String> passwords) {
        // SESSIONS is required because AuthFilter calls getSession(true) on every request.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/jira");
        // The filter runs on every path but only for REQUEST dispatch, so forwards and includes do
        // not authenticate again.
        context.addFilter(new FilterHolder(new AuthFilter(passwords)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new LoginServlet()), "/login.jsp");
        context.addServlet(new ServletHolder(new ActionServlet()), "/secure/*");
        return context;
    }

    /** Serves the resource classes under /rest/<path>/1.0/, each created per request with its arguments by type. */
    public static void rest(ServletContextHandler context, String path, Class<?>... resources) {
        // The factory below checks membership in this list to decide which classes the host
        // creates.
        List<Class<?>> classes = Arrays.asList(resources);
        DefaultResourceConfig config = new DefaultResourceConfig(resources);
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        // The host's REST answers JSON unless asked otherwise, and writes beans by their JAXB annotations.
        config.getProperties().put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS,
                (ContainerRequestFilter) request -> {
                    String accept = request.getHeaderValue("Accept");
                    if (accept == null || accept.trim().equals("*/*")) {
                        request.getRequestHeaders().putSingle("Accept", "application/json, */*;q=0.5");
                    }
                    return request;
                });
        ObjectMapper mapper = new ObjectMapper();
        // The pair reads Jackson annotations first and JAXB annotations second.
        mapper.setAnnotationIntrospector(new AnnotationIntrospector.Pair(new JacksonAnnotationIntrospector(),
                new JaxbAnnotationIntrospector()));
        // Unannotated getters and is-getters are not auto-detected, so a bean's output comes from
        // its annotations and visible fields rather than from every getter.
        mapper.setVisibilityChecker(mapper.getVisibilityChecker()
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE));
        // Registered as a singleton, so this configured mapper replaces Jersey's default JSON
        // handling.
        config.getSingletons().add(new JacksonJsonProvider(mapper));
        ServletContainer container = new ServletContainer(config) {
            @Override
            protected void initiate(ResourceConfig rc, WebApplication wa) {
                // Hands Jersey a custom component factory, the one hook by which resource
                // instances come from Host.create.
                wa.initiate(rc, new IoCComponentProviderFactory() {
                    @Override
                    public IoCComponentProvider getComponentProvider(Class<?> c) {
                        return getComponentProvider(null, c);
                    }

                    @Override
                    public IoCComponentProvider getComponentProvider(ComponentContext cc, Class<?> c) {
                        // Returning null leaves any class outside this module's list, such as
                        // providers, to Jersey's own instantiation.
                        if (!classes.contains(c)) {
                            return null;
                        }
                        return new IoCInstantiatedComponentProvider() {
                            @Override
                            public Object getInstance() {
                                // Each time Jersey asks for an instance, the host builds a new
                                // one, satisfying its constructor from the host's components.
                                return Host.create(c);
                            }

                            @Override
                            public Object getInjectableInstance(Object o) {
                                // Jersey injects into the instance as returned, with no proxy in
                                // between.
                                return o;
                            }
                        };
                    }
                });
            }
        };
        // With path "supporttracker", resources answer under /jira/rest/supporttracker/1.0/.
        context.addServlet(new ServletHolder(container), "/rest/" + path + "/1.0/*");
    }

    /** Serves a plug-in servlet under /plugins/servlet/<urlPattern>. */
    public static void servlet(ServletContextHandler context, String urlPattern, HttpServlet servlet) {
        // urlPattern is appended as given, so it must begin with "/": "/configstmap" is served at
        // /plugins/servlet/configstmap.
        context.addServlet(new ServletHolder(servlet), "/plugins/servlet" + urlPattern);
    }

    /** Loads a plug-in's classes and finds its own resources first: of the atlassian-plugin.xml files, the one with its key. */
    public static ClassLoader pluginLoader(String pluginKey) {
        // Only resource lookup is overridden; classes still load through the parent, so plug-in
        // and host share classes.
        return new ClassLoader(Web.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                try {
                    // Every same-named resource on the classpath is read in full and the first
                    // whose text contains key="<pluginKey>" wins; the test is textual, so any
                    // resource containing that text matches, including non-descriptors.
                    for (URL url : Collections.list(getParent().getResources(name))) {
                        try (InputStream in = url.openStream()) {
                            if (new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("key=\"" + pluginKey + "\"")) {
                                return url;
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // When no copy names the key, lookup falls back to the normal parent-first result.
                return super.getResource(name);
            }
        };
    }

    /** The root element of the plug-in's descriptor (atlassian-plugin.xml on the classpath of loader). */
    public static Element descriptor(ClassLoader loader) throws Exception {
        try (InputStream in = loader.getResource("atlassian-plugin.xml").openStream()) {
            // Parses with the default, non-namespace-aware factory and returns the root element.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    /** The elements of this tag below parent, in document order. */
    public static List<Element> elements(Element parent, String tag) {
        // getElementsByTagName searches all descendants, not only direct children, so nested
        // elements of this tag are included too.
        NodeList list = parent.getElementsByTagName(tag);
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            found.add((Element) list.item(i));
        }
        return found;
    }

    /** Serves the web actions that the plug-in's descriptor (atlassian-plugin.xml on the classpath of loader) declares. */
    public static void actions(ClassLoader loader) throws Exception {
        for (Element action : elements(descriptor(loader), "action")) {
            // The action class is loaded by its name attribute through the plug-in's loader.
            ActionModule module = new ActionModule(loader.loadClass(action.getAttribute("name")));
            for (Element view : elements(action, "view")) {
                // View text is trimmed so whitespace around the template path in the descriptor
                // does not reach the Velocity lookup.
                module.views.put(view.getAttribute("name"), view.getTextContent().trim());
            }
            // The alias is the first part of the request path, for example the part before "!" in
            // /secure/Edit!save.jspa.
            actions.put(action.getAttribute("alias"), module);
        }
    }

    /**
     * String.valueOf turns null into the text "null" before escaping, so this never returns null.
     */
    public static String esc(Object text) {
        return StringEscapeUtils.escapeHtml(String.valueOf(text));
    }

    /** The user logged in on this request, or null. */
    public static ApplicationUser user() {
        return ComponentAccessor.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
    }

    /** Renders a Velocity template from the classpath with the given values. */
    public static synchronized String render(String template, Map<String, Object> values) {
        if (velocity == null) {
            velocity = new VelocityEngine();
            velocity.setProperty("resource.loader", "class");
            velocity.setProperty("class.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            velocity.init();
        }
        StringWriter out = new StringWriter();
        velocity.mergeTemplate(template.startsWith("/") ? template.substring(1) : template, "UTF-8",
                new VelocityContext(new HashMap<>(values)), out);
        return out.toString();
    }

    public static void html(HttpServletResponse response, String body) throws IOException {
        // The content type is set before getWriter so the writer uses UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(body);
    }

    private static final class ActionModule {
        final Class<?> type;
        final Map<String, String> views = new HashMap<>();

        ActionModule(Class<?> type) {
            this.type = type;
        }
    }

    /** Sets the logged-in user from HTTP Basic auth (anonymous without it) and the request of this thread. */
    private static final class AuthFilter implements Filter {
        /**
         * User name to password, as returned by Seed.load; a user missing from it cannot pass
         * Basic auth.
         */
        private final Map<String, String> passwords;

        AuthFilter(Map<String, String> passwords) {
            this.passwords = passwords;
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                throws IOException, javax.servlet.ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) resp;
            // Without a Basic header the request goes on anonymously with a null user.
            ApplicationUser user = null;
            String header = request.getHeader("Authorization");
            if (header != null && header.startsWith("Basic ")) {
                // The limit of 2 splits only at the first colon, so a password may itself contain
                // colons.
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)),
                        StandardCharsets.UTF_8).split(":", 2);
                // A header without a colon, an unknown user (no stored password) or a wrong
                // password ends the request with 401 and a challenge; the chain never runs.
                if (credentials.length < 2 || !credentials[1].equals(passwords.get(credentials[0]))) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
                    response.sendError(401);
                    return;
                }
                user = ComponentAccessor.getComponent(UserManager.class).getUserByName(credentials[0]);
            }
            JiraAuthenticationContext authentication = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
            // The user is set for this request's thread before the chain runs, and the finally
            // block clears it and the request so a reused pool thread starts with no user.
            authentication.setLoggedInUser(user);
            // Creates the session up front, which is why the context is built with SESSIONS.
            request.getSession(true);
            Http.set(request, response);
            try {
                chain.doFilter(req, resp);
            } finally {
                authentication.setLoggedInUser(null);
                Http.set(null, null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * The host's login page: asks for Basic auth, then links on to os_destination when it is on this host (a
     * link, not a redirect: a page the user may not open sends them here again).
     */
    private static final class LoginServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String destination = request.getParameter("os_destination");
            String context = request.getContextPath();
            // base is the request URL cut just after the context path, that is, scheme, host, port
            // and "/jira".
            String base = request.getRequestURL().substring(0, request.getRequestURL().indexOf(context + "/") + context.length());
            // A single leading "/" marks a path on this host; "//" is excluded because it would
            // name another host. "/browse/X-1" becomes "/jira/browse/X-1", and a path already
            // starting with "/jira/" is kept.
            if (destination != null && destination.startsWith("/") && !destination.startsWith("//")) {
                destination = destination.startsWith(context + "/") ? destination : context + destination;
            } else if (destination != null && !destination.startsWith(base + "/")) {
                destination = null;
            }
            // The destination is escaped because it is written into the page both as text and as
            // an href.
            String link = destination == null ? "" : esc(destination);
            ApplicationUser user = user();
            // An anonymous request gets 401 with a challenge so the browser asks for credentials
            // and repeats the request, which AuthFilter then authenticates.
            if (user == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
                response.setStatus(401);
                html(response, "<html><body><h1>Log in</h1><p>Log in to go on to " + link + "</p></body></html>");
            } else {
                html(response, "<html><body><p>Logged in as " + esc(user.getName()) + ".</p>" + (destination == null ? "" : "<p>Go on to <a href=\"" + link
                        + "\">" + link + "</a></p>") + "</body></html>");
            }
        }
    }

    /** /secure/<Action>!<command>.jspa: parameters through the setters, do<Command>, then the result's view. */
    private static final class ActionServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // "/Edit!save.jspa" gives name "Edit!save", command "save" and alias "Edit";
            // "/Edit.jspa" has no command and runs execute. Only the first "!" separates alias and
            // command.
            String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            name = name.endsWith(".jspa") ? name.substring(0, name.length() - 5) : name;
            String command = name.contains("!") ? name.substring(name.indexOf('!') + 1) : null;
            ActionModule module = actions.get(command == null ? name : name.substring(0, name.indexOf('!')));
            // An alias not registered through actions gives 404.
            if (module == null) {
                response.sendError(404);
                return;
            }
            try {
                // A new action object per request, so parameters set on it never leak between
                // requests.
                Object action = Host.create(module.type);
                // Each request parameter goes through a matching public setter; parameters with no
                // usable setter are ignored.
                for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                    set(action, parameter.getKey(), parameter.getValue());
                }
                // The command's first letter is upper-cased, so "save" calls doSave().
                String result = command == null
                        ? (String) module.type.getMethod("execute").invoke(action)
                        : (String) module.type.getMethod("do" + Character.toUpperCase(command.charAt(0))
                        + command.substring(1)).invoke(action);
                // "none" or a response the action has already committed means the action wrote its
                // own output.
                if ("none".equals(result) || response.isCommitted()) {
                    return;
                }
                String view = module.views.get(result);
                if (view == null) {
                    response.sendError(500, "no view for result " + result);
                    return;
                }
                // The template sees the action as $action, the request as $req and the context
                // path as $contextPath.
                Map<String, Object> values = new HashMap<>();
                values.put("action", action);
                values.put("req", request);
                values.put("contextPath", request.getContextPath());
                html(response, render(view, values));
            } catch (NoSuchMethodException e) {
                response.sendError(404);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
            }
        }

        private static void set(Object action, String name, String[] values) throws ReflectiveOperationException {
            // "issueId" gives "setIssueId".
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // The first public one-argument setter whose parameter type is handled receives the
            // value; getMethods has no fixed order, so with several usable overloads which one
            // runs is not fixed.
            for (Method method : action.getClass().getMethods()) {
                if (!method.getName().equals(setter) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> type = method.getParameterTypes()[0];
                // Scalar setters get only the first value; a String[] setter gets them all.
                String value = values.length == 0 ? null : values[0];
                if (type == String[].class) {
                    method.invoke(action, (Object) values);
                } else if (type == String.class) {
                    method.invoke(action, value);
                } else if (value != null && !value.isEmpty() && (type == long.class || type == Long.class)) {
                    method.invoke(action, Long.valueOf(value));
                } else if (value != null && !value.isEmpty() && (type == int.class || type == Integer.class)) {
                    method.invoke(action, Integer.valueOf(value));
                } else if (value != null && !value.isEmpty() && (type == double.class || type == Double.class)) {
                    method.invoke(action, Double.valueOf(value));
                } else if (type == boolean.class || type == Boolean.class) {
                    // Boolean.valueOf is true only for "true" in any case; a missing value gives
                    // false.
                    method.invoke(action, Boolean.valueOf(value));
                } else {
                    // An unsupported parameter type moves on to the next method with the same
                    // name.
                    continue;
                }
                return;
            }
        }
    }
}
