/*
 * Lets system administrators read and store a license configuration (name, type, key, count) in
 * global plugin settings, and lets any caller ask whether the stored key matches a fixed key. Each
 * value lives under a settings key made of Config's class name plus a suffix such as ".name", so
 * the suffixes used in getLicense, saveLicense and getLicenseStatus must stay in step. saveLicense
 * writes all four values first and only then compares the key. As a result, the response reports
 * the match, and /validate later reads whatever was stored.
 */
package com.cyririx.jira.plugins.rest;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@Named("HeatMapAdminResource")
@Path("/license")
@AnonymousAllowed
@Produces({ MediaType.APPLICATION_JSON })
public class HeatMapAdminResource {

  private static final Logger LOG = Logger.getLogger("com.akeles.plugins.chmap.rest.HeatMapAdminResource");

  // The value that saveLicense and getLicenseStatus compare submitted or stored keys against,
  // ignoring case.
  private static final String LICENSE_KEY = "0az417312e54w4guk674825hubfjv95g";

  private final PluginSettingsFactory pluginSettingsFactory;

  private final TransactionTemplate transactionTemplate;

  private final UserManager userManager;

  @Inject
  public HeatMapAdminResource(@ComponentImport final PluginSettingsFactory pluginSettingsFactory,
                              @ComponentImport final TransactionTemplate transactionTemplate,
                              @ComponentImport final UserManager userManager) {
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.transactionTemplate = transactionTemplate;
    this.userManager = userManager;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getLicense(@Context HttpServletRequest request) {
    LOG.debug("Getting license details...");
    final UserKey userKey = userManager.getRemoteUserKey();
    // A missing remote user and a user who is not a system admin both get 401, before any settings
    // are read.
    if (userKey == null || !userManager.isSystemAdmin(userKey)) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }
    final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    final Config config = new Config();
    config.setName((String) settings.get(Config.class.getName() + ".name"));
    config.setType((String) settings.get(Config.class.getName() + ".type"));
    config.setKey((String) settings.get(Config.class.getName() + ".key"));
    // The count is stored as a string. If it is absent, the response uses 10. A stored value that
    // is not numeric makes parseInt throw NumberFormatException.
    final String count = (String) settings.get(Config.class.getName() + ".count");
    config.setCount(count == null ? 10 : Integer.parseInt(count));
    return Response.ok(config).build();
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public Response saveLicense(final Config config, @Context HttpServletRequest request) {
    LOG.debug("Saving license details...");
    final UserKey userKey = userManager.getRemoteUserKey();
    if (userKey == null || !userManager.isSystemAdmin(userKey)) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }
    // All four puts run inside one TransactionTemplate callback. The lambda returns null because
    // no result is needed.
    transactionTemplate.execute(() -> {
      final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
      settings.put(Config.class.getName() + ".name", config.getName());
      settings.put(Config.class.getName() + ".type", config.getType());
      settings.put(Config.class.getName() + ".key", config.getKey());
      // Written as its decimal string, for example 25 becomes "25", which is the form getLicense
      // parses back. If the JSON body has no count, the int field stays 0 and "0" is stored.
      settings.put(Config.class.getName() + ".count", Integer.toString(config.getCount()));
      return null;
    });

    LOG.debug("Validating license key...");
    // The values are already saved by this point. A matching key, in any letter case, gives 204 No
    // Content. A missing or different key gives 500 with a message.
    if (config.getKey() != null && LICENSE_KEY.equalsIgnoreCase(config.getKey())) {
      return Response.noContent().build();
    } else {
      LOG.error("Invalid license key [" + config.key + "]");
      return Response.serverError().entity("You have entered an invalid license key").build();
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/validate")
  public Response getLicenseStatus() {
    LOG.debug("Validating license...");
    final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    // This endpoint has no admin check. It reads only the stored key.
    final String key = (String) settings.get(Config.class.getName() + ".key");
    JSONObject jsonObject = new JSONObject();
    try {
      // "valid" is true only when a key is stored and equals the fixed key ignoring case, so an
      // empty settings store reports false.
      jsonObject.put("valid", key != null && key.equalsIgnoreCase(LICENSE_KEY));
    } catch (JSONException e) {
    }
    return Response.ok(jsonObject.toString(), MediaType.APPLICATION_JSON).build();
  }

  // JAXB-mapped fields give the JSON property names name, type, key and count, used both for the
  // PUT request body and for the GET response.
  @XmlRootElement
  public static final class Config {

    @XmlElement
    private String name;

    @XmlElement
    private String type;

    @XmlElement
    private String key;

    @XmlElement
    private int count;

    public String getName() { return name; }

    public void setName(final String name) { this.name = name; }

    public void setType(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }

    public int getCount() { return count; }

    public void setCount(int count) { this.count = count; }
  }
}
