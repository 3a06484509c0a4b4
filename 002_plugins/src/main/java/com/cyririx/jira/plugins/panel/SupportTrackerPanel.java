/*
 * Renders a project-page web panel that lists the tracker projects whose issues link back to the
 * project being viewed through the "ST: Linked Project(s)" custom field. writeHtml reads the
 * project and user from the context map and builds the list with getSupportTrackerList. It adds
 * that list and the project id to the same map and passes the map to a Soy template. The list
 * comes from ActiveObjects STMap rows marked valid, ordered by name. Each row's project gets a JQL
 * search run as the helper's admin user. Rows whose project no longer exists are deleted as a side
 * effect of rendering.
 */
package com.cyririx.jira.plugins.panel;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.helper.STHelper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class SupportTrackerPanel implements WebPanel {
    private final Logger logger = Logger.getLogger(SupportTrackerPanel.class);
    private final ActiveObjects ao;
    private final ProjectManager projectManager;
    private final SearchService searchService;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final STHelper helper;
    /**
     * Plugin key and web-resource module key joined by a colon, the complete module key form the
     * Soy renderer takes to locate the template.
     */
    private final String MODULE_KEY =
            "com.cyririx.jira.plugins.SupportTracker" + ":support-tracker-resources";
    private final String TEMPLATE_NAME = "JIRA.Project.STTemplates.renderSTPanel";

    public SupportTrackerPanel (ActiveObjects ao, ProjectManager projectManager, SearchService searchService,
        SoyTemplateRenderer soyTemplateRenderer) {
        this.ao = ao;
        this.projectManager = projectManager;
        this.searchService = searchService;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.helper = new STHelper();
        logger.debug("*** constructed Support Utilisation Panel initialisation");
    }

    /**
     * Writes nothing unless both "project" and "user" are present; the context map is modified in
     * place, so the template receives projectId and projList alongside the original entries.
     */
    public void writeHtml(Writer writer, Map<String, Object> map) throws IOException {
        HashMap<String, String> projList = new HashMap<String, String>();
        Object projectObj = map.get("project");

        if (projectObj != null) {
            Project project = (Project) projectObj;
            Object userObj = map.get("user");

            if (userObj != null) {
                ApplicationUser user = (ApplicationUser) userObj;

                // all oK, run search and render
                if (user != null) {
                    // The whole search runs on every render, one JQL query per valid STMap row.
                    projList = getSupportTrackerList(project);

                    map.put("projectId", project.getId());
                    map.put("projList", projList);

                    // A template failure is logged and swallowed, so it never reaches the caller;
                    // the stack trace appears only at debug level.
                    try {
                        soyTemplateRenderer.render(writer,
                            MODULE_KEY,
                            TEMPLATE_NAME,
                            map);
                    } catch (SoyException e) {
                        logger.warn("Could not render soy template");
                        logger.debug("Exception: ", e);
                    }
                }
            }
        } else {
            // Only a missing project is logged; a missing user returns silently. projList is
            // always empty at this point.
            logger.debug("project = " + projectObj + " and list = " + projList);
        }
    }

    /**
     * All output is produced by writeHtml; this variant returns null.
     */
    public String getHtml(Map<String, Object> stringObjectMap) {
        return null;
    }

    /**
     * Returns project id (as a string) mapped to project name. Because it is a HashMap, the
     * PROJ_NAME ordering of the query is not preserved. If any of the four custom fields is
     * missing or the project is null, one error is logged and the empty map is returned, and the
     * panel still renders with an empty list.
     */
    private HashMap getSupportTrackerList (Project currentProject)
    {
        HashMap<String, String> projectList = new HashMap<String, String>();
        // These names and field types must match what SupportTrackerProjectHook looks up and
        // creates, or the lookup yields null.
        CustomField linkedProjectCF = helper.findCustomField ("ST: Linked Project(s)", "Project Picker (multiple " +
            "projects)");
        CustomField contractStartDateCF = helper.findCustomField ("ST: Contract Start Date", "Date Picker");
        CustomField contractEndDateCF = helper.findCustomField ("ST: Contract End Date", "Date Picker");
        CustomField creditCF = helper.findCustomField ("ST: Total Credits", "Number Field");

        if (linkedProjectCF == null) {
            logger.error("Linked Projects custom field is not set up");
        } else {
            if (contractStartDateCF == null) {
                logger.error("Contract Start Date not found");
            } else {
                if (contractEndDateCF == null) {
                    logger.error("Contract End Date not found");
                } else {
                    if (creditCF == null) {
                        logger.error("Total Credits not found");
                    } else {
                        if (currentProject == null) {
                            logger.error("!!! current project is null which is impossible");
                        } else {
                            // Only rows with VALID true are read, ordered by the PROJ_NAME column.
                            STMap stMaps[] = ao.find(STMap.class, Query.select()
                                .where("VALID = ?", true)
                                .order("PROJ_NAME"));

                            for (STMap stMap : stMaps) {
                                logger.debug("project found = " + stMap.getProjName());
                                // A stored project id can refer to a project that has since been
                                // deleted; the else branch handles that.
                                Project project = projectManager.getProjectObj(stMap.getProjId());

                                if (project != null) {
                                    // search the project for issues linking to the current project via linkedProjectCF
                                    JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();

                                    // The query is restricted to one tracker project and compares
                                    // the linked-project field with the current project's key. For
                                    // example, current key "ABC" and tracker project id 10100 give
                                    // issues in project 10100 whose field equals "ABC".
                                    queryBuilder.where().project(project.getId()).and().customField(linkedProjectCF.getIdAsLong()).eq(currentProject.getKey());
                                    com.atlassian.query.Query query = queryBuilder.buildQuery();
                                    SearchResults searchResults;

                                    try {
                                        // Searching as the helper's admin user means the viewing
                                        // user's permissions do not narrow the result. The
                                        // unlimited pager fetches every match, though only whether
                                        // the list is non-empty is used.
                                        searchResults = searchService.search(helper.getAdminUser(), query, PagerFilter.getUnlimitedFilter());
                                        List<Issue> matchingIssues = searchResults.getResults();
                                        if (matchingIssues != null && matchingIssues.size()>0) {
                                            projectList.put(String.valueOf(project.getId()), project.getName());
                                        }
                                    } catch (SearchException sex) {
                                        // A failed search skips only this row; the loop continues
                                        // with the next STMap.
                                        logger.error("Error executing search [" + query.getQueryString() + "]", sex);
                                    }
                                } else {
                                    logger.debug("Project id not found: " + stMap.getProjId() + " with name = " + stMap.getProjName() + ". Deleting ao...");
                                    // The stale row is removed during rendering, so later renders
                                    // no longer look it up.
                                    ao.delete(stMap);
                                }
                            }
                        }
                    }
                }
            }
        }
        return projectList;
    }
}
