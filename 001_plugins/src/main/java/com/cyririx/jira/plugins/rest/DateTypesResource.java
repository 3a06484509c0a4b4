/*
 * Serves a GET endpoint that lists the date kinds a client can choose from: four built-in issue
 * date fields first, then every custom field whose type key is the date picker or date-time type.
 * Each label is looked up through an I18nBean built for the current user. Each key and label pair
 * is wrapped in a MapEntry and collected in a DateTypeCollection, which becomes the response body,
 * and the response is marked not cacheable.
 */
package com.cyririx.jira.plugins.rest;

import com.cyririx.jira.plugins.util.MapEntry;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.rest.v1.util.CacheControl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Named("DateTypesResource")
@Path("/dateType")
@AnonymousAllowed
@Produces({MediaType.APPLICATION_JSON})
public class DateTypesResource {

  public static final String CREATED_KEY = "created";
  public static final String UPDATED_KEY = "updated";
  public static final String RESOLUTION_DATE_KEY = "resolutiondate";
  public static final String DUE_DATE_KEY = "duedate";

  // The insertion order of this LinkedHashMap fixes the order of the built-in types in the
  // response: created, updated, resolution date, due date. Their keys are the constants above, and
  // the values are the text passed to getText.
  private static final Map<String, String> dateTypeLabels = new LinkedHashMap<>();

  static {
    dateTypeLabels.put(CREATED_KEY, "Created");
    dateTypeLabels.put(UPDATED_KEY, "Updated");
    dateTypeLabels.put(RESOLUTION_DATE_KEY, "Resolution Date");
    dateTypeLabels.put(DUE_DATE_KEY, "Due Date");
  }

  @ComponentImport
  private CustomFieldManager customFieldManager;

  @ComponentImport
  private JiraAuthenticationContext authContext;

  @Inject
  public DateTypesResource(final CustomFieldManager customFieldManager,
                           final JiraAuthenticationContext authContext) {
    this.customFieldManager = customFieldManager;
    this.authContext = authContext;
  }

  @GET
  public final Response getDateTypes() {
    // Built from the logged-in user so that every getText call below, for built-in and custom
    // fields alike, resolves text for that user.
    I18nBean i18n = new I18nBean(authContext.getLoggedInUser());

    DateTypeCollection dateTypeCollection = new DateTypeCollection();

    // Include internal date types

    for (Map.Entry<String, String> entry : dateTypeLabels.entrySet()) {
      dateTypeCollection.addEntry(entry.getKey(), i18n.getText(entry.getValue()));
    }

    // Include Date and DateTime custom fields

    List<CustomField> customFields = customFieldManager.getCustomFieldObjects();

    for (CustomField cf : customFields) {
      // Only the type key is inspected. Custom fields of any other type are skipped.
      String customFieldType = cf.getCustomFieldType().getKey();

      // The comparison ignores case and accepts exactly two system type keys, date picker and
      // date-time.
      if (customFieldType.equalsIgnoreCase("com.atlassian.jira.plugin.system.customfieldtypes:datepicker")
              || customFieldType.equalsIgnoreCase(
        "com.atlassian.jira.plugin.system.customfieldtypes:datetime")) {
        // Custom fields are keyed by their field id, while built-in types use the constant keys,
        // so both kinds can share one list.
        dateTypeCollection.addEntry(cf.getId(), i18n.getText(cf.getName()));
      }
    }

    // NO_CACHE keeps clients from reusing an older list after custom fields are added or removed.
    return Response.ok(dateTypeCollection).cacheControl(CacheControl.NO_CACHE).build();
  }

  @XmlRootElement
  public static class DateTypeCollection {
    /**
     * This list is the serialised element of the collection. getValues hands back the same list,
     * not a copy.
     */
    @XmlElement
    private Collection<MapEntry> dates;

    public DateTypeCollection() {
      dates = new ArrayList<MapEntry>();
    }

    public void addEntry(final String key, final String value) {
      dates.add(new MapEntry(key, value));
    }

    public Collection<MapEntry> getValues() {
      return dates;
    }
  }
}
