// The example's wiring of the issue archiver (003_ja) into the stand-in host.
package example;

import com.atlassian.plugin.PluginAccessor;
import com.cyririx.jira.plugins.ja.ArchiverResource;
import com.cyririx.jira.plugins.ja.AsyncEventListenerImpl;
import com.cyririx.jira.plugins.ja.utils.PdfApiServiceHelper;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import standin.Host;

final class Archiver {
    static final String PLUGIN_KEY = "com.cyririx.jira.plugins.issue-archiver";
    static final String PDF_PLUGIN_KEY = "com.midori.jira.plugin.pdfview";
    private static final List<String> IMAGES = List.of("/images/folder.png", "/images/html.png");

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

    /** The host's download of web resources (/download/resources/<plugin key>:<module>/<file>): the part's two images. */
    private static final class ImageServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/[^/]*:issue-archiver-resources", "");
            InputStream in = IMAGES.contains(path) ? Archiver.class.getResourceAsStream(path) : null;
            if (in == null) {
                response.sendError(404);
                return;
            }
            try (in) {
                response.setContentType("image/png");
                in.transferTo(response.getOutputStream());
            }
        }
    }
}
