/*
 * Serves the plugin's admin page by rendering the admin.vm template, with the application
 * properties as the template's only context value. Only a logged-in system administrator sees the
 * page. Every other caller is redirected to the login URI built by LoginUriProvider from the full
 * request URL, including the query string.
 */
package com.cyririx.jira.plugins.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named("HeatMapAdminServlet")
public class HeatMapAdminServlet extends HttpServlet {

  private final ApplicationProperties applicationProperties;
  private final LoginUriProvider loginUriProvider;
  private final TemplateRenderer templateRenderer;
  private final UserManager userManager;

  @Inject
  public HeatMapAdminServlet(@ComponentImport final UserManager userManager,
                             @ComponentImport final LoginUriProvider loginUriProvider,
                             @ComponentImport final TemplateRenderer templateRenderer,
                             @ComponentImport final ApplicationProperties applicationProperties) {
    this.userManager = userManager;
    this.loginUriProvider = loginUriProvider;
    this.templateRenderer = templateRenderer;
    this.applicationProperties = applicationProperties;
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    final UserKey userKey = userManager.getRemoteUserKey();
    // Anonymous users and non-admins are both sent to login. The return stops the page from being
    // written after the redirect has been sent.
    if (userKey == null || !userManager.isSystemAdmin(userKey)) {
      redirectToLogin(req, resp);
      return;
    }

    // The content type is set before getWriter is called so that the UTF-8 charset applies to the
    // writer used for rendering.
    resp.setContentType("text/html;charset=utf-8");
    Map<String, Object> context = new HashMap<>();
    // The template can reach only this single value, under the name "applicationProperties".
    context.put("applicationProperties", applicationProperties);
    templateRenderer.render("admin.vm", context, resp.getWriter());
  }

  private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response)
          throws IOException  {
    response.sendRedirect(loginUriProvider.getLoginUri(getFullRequestUrl(request)).toString());
  }

  /**
   * getRequestURL leaves out the query string, so it is appended here. For example, /admin with
   * tab=x becomes /admin?tab=x. URI.create throws IllegalArgumentException if the combined string
   * is not a valid URI.
   */
  private URI getFullRequestUrl(final HttpServletRequest request) {
    StringBuffer url = request.getRequestURL();
    if (request.getQueryString() != null) {
      url.append("?").append(request.getQueryString());
    }

    return URI.create(url.toString());
  }
}
