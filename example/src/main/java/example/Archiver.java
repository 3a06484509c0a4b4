// The example's wiring of the issue archiver (003_ja) into the stand-in host.
package example;

import com.atlassian.plugin.PluginAccessor;
import com.cyririx.jira.plugins.ja.ArchiverResource;
import com.cyririx.jira.plugins.ja.AsyncEventListenerImpl;
import com.cyririx.jira.plugins.ja.utils.PdfApiServiceHelper;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import standin.Host;

final class Archiver {
    static final String PLUGIN_KEY = "com.akeles.jira.plugins.issue-archiver";
    static final String PDF_PLUGIN_KEY = "com.midori.jira.plugin.pdfview";

    private Archiver() {
    }

    /**
     * The REST module (path archiver), the ArchiveManager web action, the components' listeners and the web
     * resource's images, as the part's atlassian-plugin.xml declares them. The PDF plug-in counts as enabled.
     */
    static void start(ServletContextHandler context) throws Exception {
        Host.component(PluginAccessor.class).enablePlugin(PDF_PLUGIN_KEY);
        Web.rest(context, "archiver", ArchiverResource.class);
        Web.actions(Web.pluginLoader(PLUGIN_KEY));
        Host.component(PdfApiServiceHelper.class).afterPropertiesSet();
        Host.component(AsyncEventListenerImpl.class).afterPropertiesSet();
        context.addServlet(new ServletHolder(new ImageServlet()), "/download/resources/*");
    }

    /**
     * The host's download of web resources, /download/resources/<plugin key>:<module>/<name>: each download resource
     * of the web-resource modules that the part's descriptor declares under its key; anything else is not found.
     */
    private static final class ImageServlet extends HttpServlet {
        private final ClassLoader loader = Web.pluginLoader(PLUGIN_KEY);
        private final Map<String, String> locations = new HashMap<>();

        ImageServlet() throws Exception {
            Element plugin = Web.descriptor(loader);
            for (Element module : Web.elements(plugin, "web-resource")) {
                for (Element resource : Web.elements(module, "resource")) {
                    if ("download".equals(resource.getAttribute("type"))) {
                        locations.put("/" + plugin.getAttribute("key") + ":" + module.getAttribute("key") + "/"
                                + resource.getAttribute("name"), resource.getAttribute("location"));
                    }
                }
            }
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String location = locations.get(request.getPathInfo());
            InputStream in = location == null ? null : loader.getResourceAsStream(location);
            if (in == null) {
                response.sendError(404);
                return;
            }
            try (in) {
                response.setContentType(getServletContext().getMimeType(location));
                in.transferTo(response.getOutputStream());
            }
        }
    }
}
