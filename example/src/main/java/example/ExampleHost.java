// The example: starts the stand-in host with its seed data on http://localhost:<port>/jira and the three
// plug-ins in it, as the host would (components created, listeners registered, scheduler started).
package example;

import com.atlassian.sal.api.ApplicationProperties;
import java.io.File;
import java.util.Map;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import standin.Host;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 2990);
        File home = new File(System.getProperty("jira.home", "target/jira-home"));
        start(port, home).join();
    }

    public static Server start(int port, File home) throws Exception {
        ApplicationProperties.setPort(port);
        Host.reset(home);
        Map<String, String> passwords = Seed.load();
        ServletContextHandler context = Web.context(passwords);
        HeatMap.start(context);
        SupportTracker.start(context);
        Archiver.start(context);
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        System.out.println("Stand-in host with the plug-ins: http://localhost:" + port + "/jira (admin/admin, fred/fred)");
        return server;
    }
}
