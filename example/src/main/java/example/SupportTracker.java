// The example's wiring of the support tracker (002_plugins) into the stand-in host.
package example;

import com.cyririx.jira.plugins.config.StMapListServlet;
import com.cyririx.jira.plugins.event.STAsyncEventListenerImpl;
import com.cyririx.jira.plugins.rest.ReportRestResource;
import com.cyririx.jira.plugins.rest.STConfigRestResource;
import com.cyririx.jira.plugins.scheduler.STSchedulerImpl;
import org.eclipse.jetty.servlet.ServletContextHandler;
import standin.Host;

final class SupportTracker {
    static final String PLUGIN_KEY = "com.cyririx.jira.plugins.SupportTracker";

    private SupportTracker() {
    }

    /** The REST module (path supporttracker), the StMapConfig web action, the list page, the listener and scheduler. */
    static void start(ServletContextHandler context) throws Exception {
        Web.rest(context, "supporttracker", STConfigRestResource.class, ReportRestResource.class);
        Web.actions(Web.pluginLoader(PLUGIN_KEY));
        Web.servlet(context, "/configstmap", Host.create(StMapListServlet.class));
        Host.component(STAsyncEventListenerImpl.class).afterPropertiesSet();
        Host.component(STSchedulerImpl.class).onStart();
        WorkflowPages.start(context, Web.pluginLoader(PLUGIN_KEY), PLUGIN_KEY);
        HostPages.start(context, Web.pluginLoader(PLUGIN_KEY), PLUGIN_KEY);
    }
}
