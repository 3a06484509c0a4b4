// The example's wiring of the support tracker (002_plugins) into the stand-in host.
package example;

import com.cyririx.jira.plugins.config.StMapListServlet;
import com.cyririx.jira.plugins.event.STAsyncEventListenerImpl;
import com.cyririx.jira.plugins.rest.ReportRestResource;
import com.cyririx.jira.plugins.rest.STConfigRestResource;
import com.cyririx.jira.plugins.scheduler.STSchedulerImpl;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.eclipse.jetty.servlet.ServletContextHandler;
import standin.Host;

final class SupportTracker {
    static final String PLUGIN_KEY = "com.cyririx.jira.plugins.SupportTracker";

    private SupportTracker() {
    }

    /** The REST module (path supporttracker), the StMapConfig web action, the list page, the listener and scheduler. */
    static void start(ServletContextHandler context) throws Exception {
        Web.rest(context, "supporttracker", STConfigRestResource.class, ReportRestResource.class);
        Web.actions(descriptorLoader(), "atlassian-plugin.xml");
        Web.servlet(context, "/configstmap", Host.create(StMapListServlet.class));
        Host.component(STAsyncEventListenerImpl.class).afterPropertiesSet();
        Host.component(STSchedulerImpl.class).onStart();
        WorkflowPages.start(context, descriptorLoader(), PLUGIN_KEY);
        HostPages.start(context, descriptorLoader(), PLUGIN_KEY);
    }

    /** Finds the part's own resources first: of the atlassian-plugin.xml files on the classpath, the one with its key. */
    static ClassLoader descriptorLoader() {
        return new ClassLoader(SupportTracker.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                try {
                    for (URL url : Collections.list(getParent().getResources(name))) {
                        try (InputStream in = url.openStream()) {
                            if (new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("key=\"" + PLUGIN_KEY + "\"")) {
                                return url;
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return super.getResource(name);
            }
        };
    }
}
