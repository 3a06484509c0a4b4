// The example's wiring of the calendar heat map (001_plugins) into the stand-in host.
package example;

import com.cyririx.jira.plugins.rest.DateTypesResource;
import com.cyririx.jira.plugins.rest.HeatMapAdminResource;
import com.cyririx.jira.plugins.rest.HeatMapAdminServlet;
import com.cyririx.jira.plugins.rest.HeatMapResource;
import org.eclipse.jetty.servlet.ServletContextHandler;
import standin.Host;

final class HeatMap {
    private HeatMap() {
    }

    /** The REST module (path heatmap) and the admin servlet, as the part's atlassian-plugin.xml declares them. */
    static void start(ServletContextHandler context) throws Exception {
        Web.rest(context, "heatmap", DateTypesResource.class, HeatMapResource.class, HeatMapAdminResource.class);
        Web.servlet(context, "/heatmap/admin", Host.create(HeatMapAdminServlet.class));
    }
}
