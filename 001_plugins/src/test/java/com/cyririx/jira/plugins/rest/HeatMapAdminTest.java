/*
 * Checks the heat map's licence settings through HeatMapAdminResource and the admin page through
 * HeatMapAdminServlet, each built fresh from Host for every call. Before each test Host is reset
 * onto a temporary folder, two users are made, only one of them joins jira-administrators, and
 * that administrator is logged in. Tests switch the logged-in user through logIn, so each resource
 * or servlet call is judged against whoever is logged in at that moment. Settings saved through
 * one resource instance are read back through another, so they have to be kept by Host rather than
 * by the resource.
 */
package com.cyririx.jira.plugins.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;

/** H4-H7: the licence settings (admin only), their check, and the admin page. */
public class HeatMapAdminTest {
    /**
     * JUnit makes a new folder for each test and removes it afterwards, so each reset Host starts
     * from an empty directory.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private ApplicationUser admin;
    private ApplicationUser fred;

    @Before
    public void setUp() {
        // This must come first, because every component looked up below comes from the reset host,
        // so nothing carries over from an earlier test.
        Host.reset(tempFolder.getRoot());
        UserManager users = Host.component(UserManager.class);
        admin = users.createUser("admin", "Admin", "admin@example.com");
        fred = users.createUser("fred", "Fred", "fred@example.com");
        GroupManager groups = Host.component(GroupManager.class);
        Group administrators = groups.createGroup("jira-administrators");
        // Membership of this group is the only thing that separates admin from fred, and the tests
        // expect it to grant the administrator rights.
        groups.addUserToGroup(admin, administrators);
        logIn(admin);
    }

    @Test
    public void h4GetLicenseShowsTheSettingsWithCountTenByDefault() {
        Response response = resource().getLicense(null);

        assertEquals(200, response.getStatus());
        HeatMapAdminResource.Config config = (HeatMapAdminResource.Config) response.getEntity();
        // Nothing has been saved yet, so name and key read null while count already reads 10: the
        // count has a default that the other settings lack.
        assertNull(config.getName());
        assertNull(config.getKey());
        assertEquals(10, config.getCount());
    }

    @Test
    public void h5SaveLicenseStoresTheFourSettingsAndRejectsAnUnknownKey() {
        // The key is not one the resource accepts, so the save answers 500 with the error text as
        // its entity. The read-back below shows all four values were stored even so, joined by "|"
        // in the order name, type, key, count.
        Response saved = resource().saveLicense(config("Acme", "commercial", "not-the-key", 25), null);

        assertEquals(500, saved.getStatus());
        assertEquals("You have entered an invalid license key", saved.getEntity());
        HeatMapAdminResource.Config config = (HeatMapAdminResource.Config) resource().getLicense(null).getEntity();
        assertEquals("Acme|commercial|not-the-key|25",
                config.getName() + "|" + config.getType() + "|" + config.getKey() + "|" + config.getCount());
    }

    @Test
    public void h4h5OnlySystemAdministratorsReadOrSaveTheSettings() {
        // A null user logs everyone out, so the loop covers a plain user and an anonymous caller,
        // and both must get 401 for reading as well as for saving.
        for (ApplicationUser user : new ApplicationUser[] {fred, null}) {
            logIn(user);
            assertEquals(401, resource().getLicense(null).getStatus());
            assertEquals(401, resource().saveLicense(config("Fred", "free", "fred-key", 1), null).getStatus());
        }
        logIn(admin);
        // Back as administrator the name is still null, which proves that the rejected saves by
        // the other two users stored nothing.
        assertNull(((HeatMapAdminResource.Config) resource().getLicense(null).getEntity()).getName());
    }

    @Test
    public void h6LicenseIsNotValidWithoutAKeyOrWithAnotherKey() {
        // With no key stored the status reports false, and saving a key that is not the accepted
        // one still leaves it false.
        assertFalse(valid());
        resource().saveLicense(config("Acme", "commercial", "another-key", 5), null);
        assertFalse(valid());
    }

    @Test
    public void h7AdminPageForAdministratorsAndTheLoginPageForOthers() throws Exception {
        HeatMapAdminServlet servlet = Host.create(HeatMapAdminServlet.class);
        String baseUrl = Host.component(ApplicationProperties.class).getBaseUrl(UrlMode.CANONICAL);
        String page = baseUrl + "/plugins/servlet/heatmap/admin";

        // The administrator is still logged in from setUp, so this request renders the page: no
        // redirect, the licence title, and the licence REST address built from the canonical base
        // URL.
        Exchange shown = new Exchange(page, "tab=licence&from=menu");
        servlet.doGet(shown.request, shown.response);
        assertNull(shown.redirect);
        assertTrue(shown.body.toString().contains("Calendar Heat Map licence"));
        assertTrue(shown.body.toString().contains(baseUrl + "/rest/heatmap/1.0/license"));

        // For the other two users the servlet must redirect to login.jsp, with os_destination set
        // to the full page URL and its query, URL-encoded in UTF-8 so that "?" becomes "%3F" and
        // "&" becomes "%26". It must also write nothing to the body.
        for (ApplicationUser user : new ApplicationUser[] {fred, null}) {
            logIn(user);
            Exchange sent = new Exchange(page, "tab=licence&from=menu");
            servlet.doGet(sent.request, sent.response);
            assertEquals(baseUrl + "/login.jsp?os_destination="
                    + URLEncoder.encode(page + "?tab=licence&from=menu", StandardCharsets.UTF_8), sent.redirect);
            assertEquals("", sent.body.toString());
        }
    }

    /**
     * Each call returns a new resource, which is why the save-then-read checks depend on the
     * settings being held by Host.
     */
    private static HeatMapAdminResource resource() {
        return Host.create(HeatMapAdminResource.class);
    }

    private static void logIn(ApplicationUser user) {
        Host.component(JiraAuthenticationContext.class).setLoggedInUser(user);
    }

    /**
     * Fails the test unless the status call answers 200, then returns the boolean "valid" from the
     * JSON string entity.
     */
    private static boolean valid() {
        Response response = resource().getLicenseStatus();
        assertEquals(200, response.getStatus());
        return new JSONObject((String) response.getEntity()).getBoolean("valid");
    }

    /**
     * Builds the settings body only through its setters, the same way a posted body would fill it.
     */
    private static HeatMapAdminResource.Config config(String name, String type, String key, int count) {
        HeatMapAdminResource.Config config = new HeatMapAdminResource.Config();
        config.setName(name);
        config.setType(type);
        config.setKey(key);
        config.setCount(count);
        return config;
    }

    /** A servlet request for a URL and query, and a response that keeps its redirect and body. */
    private static final class Exchange {
        final StringWriter body = new StringWriter();
        final HttpServletRequest request;
        final HttpServletResponse response;
        String redirect;

        Exchange(String url, String query) {
            // The request proxy answers only the two calls used to rebuild the page URL. Any other
            // call throws UnsupportedOperationException, so the test fails if the servlet starts
            // reading more of the request.
            request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                        case "getRequestURL" -> new StringBuffer(url);
                        case "getQueryString" -> query;
                        default -> throw new UnsupportedOperationException(method.getName());
                    });
            // PrintWriter passes writes straight to the StringWriter, so body.toString() shows
            // what the servlet wrote without needing a flush.
            PrintWriter writer = new PrintWriter(body);
            response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> switch (method.getName()) {
                        // setContentType is accepted and ignored, so the page path can call it
                        // without reaching the throwing default branch.
                        case "setContentType" -> null;
                        case "getWriter" -> writer;
                        // Only the target URL is kept. redirect stays null when the servlet never
                        // redirects, and the administrator case asserts exactly that.
                        case "sendRedirect" -> {
                            redirect = (String) args[0];
                            yield null;
                        }
                        default -> throw new UnsupportedOperationException(method.getName());
                    });
        }
    }
}
