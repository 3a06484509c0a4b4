/*
 * Renders an HTML list of Support Tracker project mappings for administrators, built from the JSON
 * that STConfigRestResource.getAllStProj answers rather than from the stored mappings directly.
 * doGet checks the remote user first and the admin flag second. It then parses the resource's
 * entity and HTML-escapes its text values, and passes them, with any error and the context path,
 * to the stmap-list template.
 */
package com.cyririx.jira.plugins.config;

import com.cyririx.jira.plugins.rest.STConfigRestResource;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin page at /plugins/servlet/configstmap: the mappings that configSt/list answers, each with a link to
 * StMapConfig for its project. Anonymous users are sent to the login page, other non-admins get 403.
 */
public class StMapListServlet extends HttpServlet {
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final STConfigRestResource configResource;

    public StMapListServlet(UserManager userManager, LoginUriProvider loginUriProvider,
                            TemplateRenderer templateRenderer, STConfigRestResource configResource) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.configResource = configResource;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        UserProfile user = userManager.getRemoteUser(req);
        if (user == null) {
            // The full request URL, with its query when there is one, becomes the login page's
            // return target, so the user comes back to this list afterwards.
            String url = req.getRequestURL() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
            resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(url)).toString());
            return;
        }
        if (!userManager.isAdmin(user.getUserKey())) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Only administrators can see the Support Tracker mappings");
            return;
        }

        // The entity is cast to a JSON string. A missing projList leaves maps empty rather than
        // failing, because the loop condition checks for null first.
        JSONObject list = new JSONObject((String) configResource.getAllStProj().getEntity());
        List<Map<String, Object>> maps = new ArrayList<>();
        JSONArray projList = list.optJSONArray("projList");
        for (int i = 0; projList != null && i < projList.length(); i++) {
            Map<String, Object> map = projList.getJSONObject(i).toMap();
            // Only string values are escaped, since the template writes them into HTML; numbers
            // and booleans pass through unchanged.
            map.replaceAll((key, value) -> value instanceof String ? StringEscapeUtils.escapeHtml((String) value) : value);
            maps.add(map);
        }

        Map<String, Object> context = new HashMap<>();
        context.put("maps", maps);
        // optString gives null when there is no error, and escapeHtml returns null for null, so
        // the template sees no error value at all.
        context.put("error", StringEscapeUtils.escapeHtml(list.optString("error", null)));
        context.put("contextPath", req.getContextPath());
        resp.setContentType("text/html;charset=utf-8");
        templateRenderer.render("templates/supporttracker/stmap-list.vm", context, resp.getWriter());
    }
}
