/*
 * Runs a Jira web action that takes a user through archiving issues: entering a form, validating
 * it and previewing the matching issues, creating an archive request record, polling its status,
 * and showing the history, viewer and settings pages. Each do* method is one request entry point.
 * They share the same guards, run in order: a web sudo check on some of them, then the license
 * check, then userAuth. Form fields arrive through the setters. validateForm and archiveCheck then
 * fill the action's error map. doArchive runs the search again, saves an ArchiveRequest inside a
 * transaction and publishes an AsyncArchiveEvent carrying the new id and the results. doComplete
 * later loads that record by requestId to report its outcome.
 */
package com.cyririx.jira.plugins.ja;

import com.cyririx.jira.plugins.ja.ao.ArchiveInfo;
import com.cyririx.jira.plugins.ja.ao.ArchivePermission;
import com.cyririx.jira.plugins.ja.ao.ArchiveRequest;
import com.cyririx.jira.plugins.ja.utils.PdfApiServiceHelper;
import com.cyririx.jira.plugins.ja.utils.PermissionUtils;
import com.cyririx.jira.plugins.ja.utils.SettingsUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Both GET and POST requests may reach the do* methods, so the form pages and the submissions
 * share one action.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ArchiveManager extends JiraWebActionSupport {
    // The logger category is a fixed string rather than this class's own name, so log
    // configuration has to target that string.
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.archive.ArchiveManager");
    // Action
    private static final String FORM = "form";
    private static final String CONFIRM = "confirm";
    private static final String ARCHIVE = "archive";
    private static final String DENY = "deny";
    private static final String FAIL = "fail";
    private static final String COMPLETE = "complete";
    private static final String MANAGER = "manager";
    private static final String VIEWER = "viewer";
    private static final String NOLICENSE = "nolicense";
    private static final String SETTINGS = "settings";

    // The user is captured once in the constructor, and every permission check and search in this
    // action runs as that user.
    private ApplicationUser loggedUser;
    private ProjectManager projectManager;
    @ComponentImport
    private final GlobalPermissionManager globalPermissionManager;
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    // This manager, the project manager and the project role manager are fetched from
    // ComponentAccessor in the constructor instead of being injected.
    private ConstantsManager constantsManager;
    @ComponentImport
    private final ActiveObjects ao;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PluginLicenseManager licenseManager;
    @ComponentImport
    private final WebSudoManager webSudoManager;
    private final SettingsUtils settingsUtils;
    private final PdfApiServiceHelper pdfApiServiceHelper;
    private ProjectRoleManager projectRoleManager;
    // Canonical base URL of the Jira instance
    private String baseUrl;
    // User defined for archive
    private String name;
    // "basic" or "jql", compared case-insensitively, decides which fields validateForm checks and
    // how archiveCheck builds the query.
    private String selectMode;
    // The three arrays hold the multi-select values, and each is null when nothing was selected.
    // Issue type and status entries must be numeric ids because setupQuery parses them as longs,
    // while project entries are passed to the query as given.
    private String[] msProject;
    private String[] msIssueType;
    private String[] msIssueStatus;

    // Both dates are expected as yyyy-MM-dd text, which isValidDate enforces before setupQuery
    // uses them.
    private String startDate;
    private String endDate;
    private String jql;
    // A checkbox value is "on" when ticked and null when it was not submitted.
    private String outputHtml;
    private String outputPdf;
    private String rbDeleteIssue;
    // "back" returns to the form and "start" creates the archive request in doArchive.
    private String btnAction;
    // Bound from the request for doComplete, and overwritten by doArchive with the id of the
    // record it creates.
    private int requestId;

    private String content;
    private String archivePath;

    // Total hit count from the latest non-evaluation search in archiveCheck, also set from the
    // stored record in doComplete.
    private int noIssues;
    private Double progressBar;
    // Copied from the request's session cookie in doArchive and stored on the archive request.
    private String jsessionid;
    private ArchiveRequest archiveRequest;
    // Set by hasLicense and read by archiveCheck. Every entry point that searches therefore calls
    // hasLicense first in the same request.
    private boolean usingEvaluationLicense;
    // A submitted value that doSettings saves only after the user passes authorisation.
    private String archiveHome;

    @Inject
    public ArchiveManager(PluginLicenseManager licenseManager,
                          JiraAuthenticationContext jiraAuthenticationContext,
                          ActiveObjects ao,
                          TransactionTemplate transactionTemplate,
                          EventPublisher eventPublisher,
                          UserManager userManager,
                          GlobalPermissionManager globalPermissionManager,
                          ApplicationProperties properties,
                          WebSudoManager webSudoManager,
                          SettingsUtils settingsUtils,
                          PdfApiServiceHelper pdfApiServiceHelper) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.licenseManager = licenseManager;
        this.loggedUser = jiraAuthenticationContext.getLoggedInUser();
        this.projectManager = ComponentAccessor.getProjectManager();
        this.globalPermissionManager = globalPermissionManager;
        this.constantsManager = ComponentAccessor.getConstantsManager();
        this.userManager = userManager;
        this.eventPublisher = eventPublisher;
        this.ao = ao;
        this.transactionTemplate = transactionTemplate;
        this.settingsUtils = settingsUtils;
        this.projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
        // The canonical form is used so that the license check sees the configured base URL rather
        // than one derived from the current request.
        this.baseUrl = properties.getBaseUrl(UrlMode.CANONICAL);
        this.webSudoManager = webSudoManager;
        this.pdfApiServiceHelper = pdfApiServiceHelper;
    }

    /**
     * Default action to perform for initial run
     *
     * @return "form" if the user is allowed, otherwise "deny" or "nolicense"
     * @throws Exception
     */
    public String doExecute() throws Exception {
        // Web sudo is checked first so that a session without it is redirected before any license
        // or permission work. NONE tells the framework the response has already been written.
        if (!checkWebSudo()) {
            return NONE;
        }
        if (!hasLicense()) {
            return NOLICENSE;
        }
        return userAuth(FORM);
    }


    public String doValidate() throws Exception {
        if (!hasLicense()) {
            return NOLICENSE;
        }
        // userAuth returns either DENY or the name it was given, so comparing against DENY is
        // enough to detect refusal.
        if (userAuth(CONFIRM).equalsIgnoreCase(DENY)) {
            return DENY;
        }
        // Field validation runs before the search because setupQuery dereferences the selected
        // arrays and parses their ids. Searching with missing or empty fields would fail instead
        // of showing a field error.
        validateForm();
        if (hasAnyErrors()) {
            return FORM;
        }
        // The preview search adds its own errors, such as invalid JQL, no matches or too many
        // matches, and any of these send the user back to the form.
        archiveCheck();
        if (hasAnyErrors()) {
            return FORM;
        }
        return CONFIRM;
    }


    private void validateForm() {
        validateCommonFields();

        // The common fields are always checked. A mode other than basic or jql gets no
        // mode-specific validation.
        if (this.selectMode.equalsIgnoreCase("basic")) {
            validateBasicFields();
        } else if (this.selectMode.equalsIgnoreCase("jql")) {
            validateAdvancedFields();
        }
    }

    private void validateCommonFields() {

        // Validate Archive Name
        if (StringUtils.isBlank(this.name)) {
            // Errors are keyed by field name, so the form can show each message next to its input.
            addError("errName", "Please enter a name for archive request");
        }
        // Validate Delete Issue is selected
        if (StringUtils.isBlank(this.rbDeleteIssue)) {
            addError("errDeleteIssue", "Please select option for deleting archived issue");
        }
        // Check output format selection
        logger.debug("Output HTML:" + this.outputHtml);
        logger.debug("Output PDF:" + this.outputPdf);
        // Passes when at least one box is "on". For example, html null with pdf "on" passes, while
        // both null adds errOutputFormat.
        String[] checkbox = new String[]{this.outputHtml, this.outputPdf};
        if (Stream.of(checkbox).noneMatch(s -> s != null && s.equals("on"))) {
            addError("errOutputFormat", "Please select an output format");
        }
        // PDF output depends on the helper finding the PDF API at request time. Requesting PDF
        // while the API is absent adds a second error under the same key as the format check.
        boolean hasPdfApi = pdfApiServiceHelper.getPdfApi() != null;
        if (this.outputPdf != null && this.outputPdf.equals("on") && !hasPdfApi) {
            addError("errOutputFormat", "Could not find the Better PDF Exporter plugin. PDF format is unavailable.");
        }
    }

    private void validateBasicFields() {

        // Validate Start Date
        if (!isValidDate(this.startDate)) {
            addError("errStartDate", "Please enter start date for archival (e.g. 2017-08-04)");
        }
        // Validate End Date
        if (!isValidDate(this.endDate)) {
            addError("errEndDate", "Please enter a end date for archival (e.g. 2017-08-04)");
        }
        // Validate Project is selected
        if (this.msProject == null) {
            addError("errMsProject", "Please select a project");
        }
        // Validate Issue Type is selected
        if (this.msIssueType == null) {
            addError("errMsIssueType", "Please select a Issue Type");
        }
        // Validate Issue Status is selected
        if (this.msIssueStatus == null) {
            addError("errMsIssueStatus", "Please select a Issue Status");
        }
    }

    private void validateAdvancedFields() {
        // Validate JQL statement
        if (StringUtils.isBlank(this.jql)) {
            addError("errJQL", "Please enter a working JQL query");
        }
    }

    /**
     * Checks the status of the archive request.
     *
     * @return Depending on condition
     * @throws Exception
     */
    public String doComplete() throws Exception {
        if (!hasLicense()) {
            return NOLICENSE;
        }
        if (userAuth(COMPLETE).equalsIgnoreCase(DENY)) {
            return DENY;
        }

        // requestId comes from the polling request and identifies the record that doArchive
        // created.
        archiveRequest = ao.get(ArchiveRequest.class, requestId);

        String status = archiveRequest.getStatus();

        logger.debug("ArchiveRequest id [" + requestId + "] status [" + status + "]");

        // Status values are compared case-insensitively. "Error" and "Completed" end the polling,
        // and any other status, such as "Initiating", returns ARCHIVE so the progress page keeps
        // polling.
        if (status.equalsIgnoreCase("Error")) {
            logger.debug("Getting ArchiveInfo with request id [" + requestId + "]");
            // Only the first ArchiveInfo row for the request is read for error text.
            ArchiveInfo[] archiveInfo = ao.find(ArchiveInfo.class, Query.select().where("REQUEST_ID = ?", requestId));
            if (archiveInfo.length > 0) {
                String error = archiveInfo[0].getErrors();
                logger.debug("Errors [" + error + "]");
                // The stored error text is split on the platform line separator, and each line
                // becomes its own action message. For example, "a" + separator + "b" yields two
                // messages.
                Arrays.asList(error.split(System.lineSeparator()))
                        .forEach(this::addErrorMessage);
            }

            return FAIL;

        }
        if (status.equalsIgnoreCase("Completed")) {
            // The path and size are copied into fields so the completion page can read them
            // through getArchivePath and getNoIssue.
            this.archivePath = archiveRequest.getArchivePath();
            this.noIssues = archiveRequest.getSize();
            logger.info("Created: " + archiveRequest.getCreated());
            logger.info("Completed: " + archiveRequest.getCompleted());
            return COMPLETE;
        }
        return ARCHIVE;


    }


    /**
     * Creates the archive request and starts archiving.
     *
     * @return Depending on condition
     * @throws Exception
     */
    public String doArchive() throws Exception {
        if (!hasLicense()) {
            return NOLICENSE;
        }
        if (userAuth(ARCHIVE).equalsIgnoreCase(DENY)) {
            return DENY;
        }
        // Going back creates nothing and re-renders the form with the fields already bound.
        if (this.btnAction.equalsIgnoreCase("back")) {
            return FORM;
        }
        if (this.btnAction.equalsIgnoreCase("start")) {
            // The search is run again here with the submitted fields, and its results travel with
            // the event. Any errors it adds make the action return FAIL before a record is created.
            SearchResults results = archiveCheck();
            if (hasAnyErrors()) {
                return FAIL;
            }
            // The session cookie's value is stored on the record, and the loop stops at the first
            // name match, compared case-insensitively.
            for (Cookie cookie : getHttpRequest().getCookies()) {
                if (cookie.getName().equalsIgnoreCase("JSESSIONID")) {
                    this.jsessionid = cookie.getValue();
                    break;
                }
            }
            // The archive home is read before the transaction, and the transaction callback then
            // uses that same value.
            String archiveHomeDirFromSettings = settingsUtils.getArchiveHomeDirFromSettings();
            // The record is created first so that its generated id can be embedded in the path.
            // The settings value is joined directly with no separator added: home "/data/archive/"
            // and id 42 give "/data/archive/42/".
            this.requestId = transactionTemplate.execute(() -> {
                String commaDelimiter = ",";
                this.archiveRequest = ao.create(ArchiveRequest.class);
                this.archiveRequest.setName(this.name);
                this.archiveRequest.setSelectMode(this.selectMode);
                // Selections are joined with commas, so {"ABC","XYZ"} is stored as "ABC,XYZ".
                // getArchiveHistory splits them back on the same comma.
                if (this.selectMode.equalsIgnoreCase("Basic")) {
                    this.archiveRequest.setStartDate(this.startDate);
                    this.archiveRequest.setEndDate(this.endDate);
                    this.archiveRequest.setMsProject(String.join(commaDelimiter, this.msProject));
                    this.archiveRequest.setMsIssueType(String.join(commaDelimiter, this.msIssueType));
                    this.archiveRequest.setMsIssueStatus(String.join(commaDelimiter, this.msIssueStatus));

                } else {
                    this.archiveRequest.setJql(this.jql);
                }
                this.archiveRequest.setRbDeleteIssue(this.rbDeleteIssue);
                // The user key is stored rather than the username. getArchiveHistory resolves it
                // back through UserManager.
                this.archiveRequest.setUserName(loggedUser.getKey());
                this.archiveRequest.setJSESSIONID(this.jsessionid);

                this.archivePath = archiveHomeDirFromSettings + this.archiveRequest.getID() + File.separator;

                this.archiveRequest.setArchivePath(this.archivePath);
                this.archiveRequest.setProgress(0.0);
                this.archiveRequest.setStatus("Initiating");
                // Only the presence of each checkbox value is kept, stored as a boolean.
                this.archiveRequest.setOutputHtml(this.outputHtml != null);
                this.archiveRequest.setOutputPdf(this.outputPdf != null);

                this.archiveRequest.save();

                // The new id is the callback's result, and execute hands it back to become
                // requestId.
                return this.archiveRequest.getID();
            });

            logger.info("Archive Request Record Created: " + this.requestId);

            // The event is published only after execute has returned. It carries the search
            // results from this request, so a listener receives both the stored id and the issues
            // to archive.
            eventPublisher.publish(new AsyncArchiveEvent(this.requestId, results));
        }
        // A btnAction other than back or start skips the whole block and reaches this point with
        // no errors, returning ARCHIVE.
        if (hasAnyErrors()) {
            return FAIL;
        }
        return ARCHIVE;
    }

    /**
     * Shows the archive manager.
     *
     * @return Depending on condition
     * @throws Exception
     */
    public String doManager() throws Exception {
        if (!checkWebSudo()) {
            return NONE;
        }
        if (!hasLicense()) {
            return NOLICENSE;
        }
        // The manager page is limited to global administrators by userAuth.
        if (userAuth(MANAGER).equalsIgnoreCase(DENY)) {
            return DENY;
        }
        return MANAGER;
    }

    /**
     * Shows the archive viewer.
     *
     * @return Depending on condition
     * @throws Exception
     */
    public String doViewer() throws Exception {

        if (!hasLicense()) {
            return NOLICENSE;
        }
        // Unlike the other pages, the viewer accepts any active user.
        if (userAuth(VIEWER).equalsIgnoreCase(DENY)) {
            return DENY;
        }

        // The page body is a fixed message that depends only on whether the archive home holds any
        // entries.
        if (checkForArchiveDirectories()) {
            this.content = "<p>Please select an archived folder to view issue(s).</p>";

        } else {
            this.content = "<p>No archive history found, please check with your system administrator if the archived history has been deleted.</p>";
        }
        return VIEWER;
    }

    public String doSettings() throws Exception {
        if (!checkWebSudo()) {
            return NONE;
        }
        if (!hasLicense()) {
            return NOLICENSE;
        }
        String result = userAuth(SETTINGS);
        // The setting is saved only when authorisation returned SETTINGS and a value was
        // submitted. A plain visit just renders the page.
        if (SETTINGS.equals(result) && this.archiveHome != null) {
            settingsUtils.setArchiveHomeDir(this.archiveHome);
        }
        return result;
    }


    /**
     * Checks if Archive Home Directories are available
     *
     * @return Return true if archived folders exist, otherwise false
     */
    private boolean checkForArchiveDirectories() {
        String archiveHomeDirFromSettings = settingsUtils.getArchiveHomeDirFromSettings();

        File archiveFolderLoc = new File(archiveHomeDirFromSettings);
        // Returns true only when the configured path exists, is a directory and contains at least
        // one entry of any kind.
        if (archiveFolderLoc.exists() && archiveFolderLoc.isDirectory() &&
                archiveFolderLoc.list().length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads content from a file and stores the content into a string
     *
     * @param path     The source of the file
     * @param encoding Encoding used for the content
     * @return Content of the file to be viewed
     * @throws IOException
     */
    public String readFile(String path, Charset encoding)
            throws IOException {
        // The whole file is read into memory and decoded with the given charset.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    /**
     * Setup of the query string for executing the search action provided
     *
     * @return Returns query string that can be executed by the JIRA Search Service
     */
    public JqlQueryBuilder setupQuery() {
        // Builds four clauses joined by AND: created between the two dates, project in the
        // selected values, issue type in the selected ids, and status in the selected ids.
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        JqlClauseBuilder whereClause = builder.where();
        JqlClauseBuilder andClause;
        andClause = whereClause.createdBetween(this.startDate, this.endDate);
        andClause.and().project().in(this.msProject);
        // Each selected id is parsed as a long, so {"1","10002"} becomes [1, 10002]. A non-numeric
        // entry throws NumberFormatException.
        Long[] typeList = new Long[this.msIssueType.length];
        for (int i = 0; i < this.msIssueType.length; i++) {
            typeList[i] = Long.parseLong(this.msIssueType[i]);
        }
        List typeIds = Arrays.asList(typeList);

        andClause.and().issueType().inNumbers(typeIds);
        Long[] statusList = new Long[this.msIssueStatus.length];
        for (int i = 0; i < this.msIssueStatus.length; i++) {
            statusList[i] = Long.parseLong(this.msIssueStatus[i]);
        }
        List statusIds = Arrays.asList(statusList);
        andClause.and().status().inNumbers(statusIds);

        return builder;
    }

    /**
     * Gets all the projects
     *
     * @return A list of all the projects for display on the form
     */
    public List<HashMap> getProject() {
        List<HashMap> projectList = new ArrayList<HashMap>();
        // Each project becomes a map with "Name" and "Key" entries for the form template.
        List<Project> projects = projectManager.getProjectObjects();
        for (Project project : projects) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("Name", project.getName());
            map.put("Key", project.getKey());
            projectList.add(map);
        }
        return projectList;
    }

    /**
     * Gets the issue types
     *
     * @return A list of all the issue types for display on the form
     */
    public List<HashMap> getIssueType() {
        List<HashMap> issueTypeList = new ArrayList<HashMap>();
        // Each issue type is exposed with its name, id and icon URL.
        Collection<IssueType> issueTypes = constantsManager.getAllIssueTypeObjects();
        for (IssueType issueType : issueTypes) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("Name", issueType.getName());
            map.put("ID", issueType.getId());
            map.put("Icon", issueType.getIconUrl());
            issueTypeList.add(map);
        }
        return issueTypeList;
    }

    /**
     * Gets the issue status
     *
     * @return A list of all the issue status for display on the form
     */
    public List<HashMap> getIssueStatus() {
        List<HashMap> issueStatusList = new ArrayList<HashMap>();
        Collection<Status> issueStatus = constantsManager.getStatuses();
        for (Status status : issueStatus) {

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("Name", status.getName());
            map.put("ID", status.getId());
            // "State" holds the CSS class computed by statusColor from the status category's color
            // name, not the color itself.
            map.put("State", statusColor(status.getStatusCategory().getColorName()));
            issueStatusList.add(map);

        }
        return issueStatusList;
    }

    /**
     * Performs search operation based on the parameters chosen
     *
     * @return Search results, or null if the search failed
     */
    public SearchResults archiveCheck() {

        SearchResults results;
        com.atlassian.query.Query parsedQuery = null;
        SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
        if (this.selectMode.equalsIgnoreCase("basic")) {
            // Basic mode builds the query from the form fields through setupQuery.
            parsedQuery = setupQuery().buildQuery();
        } else if (this.selectMode.equalsIgnoreCase("jql")) {
            // Invalid JQL adds errJQL and returns null without searching.
            SearchService.ParseResult parseResult = searchService.parseQuery(loggedUser, jql);
            if (parseResult.isValid()) {
                // A valid parse is passed through the query builder to produce the query object
                // used for the search.
                parsedQuery = JqlQueryBuilder.newBuilder(parseResult.getQuery()).buildQuery();
            } else {
                addError("errJQL", "Unable to execute JQL Query, please confirm your JQL statement");
                logger.info("Invalid JQL Query");
                return null;
            }
        }

        try {

            // With an evaluation license the search is capped at 20 issues, and neither noIssues
            // nor the zero and limit checks are applied.
            if (usingEvaluationLicense) {
                logger.info("Using evaluation license. Setting max to 20");
                PagerFilter pg = PagerFilter.getUnlimitedFilter();
                pg.setMax(20);
                results = searchService.search(loggedUser, parsedQuery, pg);
            } else {
                // The page is capped at limit + 1 issues, while noIssues takes the reported total.
                // A total of 30000 exceeds 25000 and adds the refinement error, and a total of 0
                // adds the no-issue error.
                final int limit = 25000;
                PagerFilter pg = PagerFilter.getUnlimitedFilter();
                pg.setMax(limit + 1);
                results = searchService.search(loggedUser, parsedQuery, pg);
                noIssues = results.getTotal();

                if (noIssues == 0) {
                    addError("errGeneral", "No issue found based on your Archive Settings");
                }

                if (noIssues > limit) {
                    addError("errGeneral", "Your query resulted in too many issues ("
                            + noIssues + " found, more than the limit of " + limit + "). " +
                            "Please refine your query further.");
                }
            }

        } catch (SearchException e) {
            // A search failure is logged, turned into a general error and reported as null
            // results.
            logger.info("Error searching", e);
            addError("errGeneral", "Unable to search with the setting provided");
            results = null;
        }
        return results;
    }

    /**
     * Authenticates the user to ensure that the correct user is using a particular function
     *
     * @param sendTo Where the result action should go to
     * @return The result to be returned
     */
    public String userAuth(String sendTo) {
        logger.info("Authenticating User");

        // The order matters. The viewer check comes before the administrator check, so an active
        // non-administrator passes for VIEWER and is denied for MANAGER. An inactive user asking
        // for VIEWER falls through to the administrator check.
        if (loggedUser == null) {
            logger.info("Unable to Perform User Authentication: No User Found!");
            return DENY;
        } else if (sendTo.equalsIgnoreCase(VIEWER) && loggedUser.isActive()) {
            logger.info("User Authentication for Viewer: Success!");
            return sendTo;
        } else if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, loggedUser)) {
            logger.warn("User Authentication Failed");
            return DENY;
        }

        logger.info("User Authentication: Success!");
        return sendTo;
    }

    /**
     * Determining the color used to display the status of the issue when the search results are
     * returned
     *
     * @param colorName The name of the color (red, yellow, green, gray, blue-gray)
     * @return CSS value to make the color appear suitable
     */
    public String statusColor(String colorName) {
        // Maps a status category color to an AUI lozenge class. "green" gives success, "blue-gray"
        // complete and "yellow" current, and any other name, such as "red", gives the plain
        // lozenge.
        if (colorName.equalsIgnoreCase("green")) {
            return "aui-lozenge aui-lozenge-success";
        } else if (colorName.equalsIgnoreCase("blue-gray")) {
            return "aui-lozenge aui-lozenge-complete";
        } else if (colorName.equalsIgnoreCase("yellow")) {
            return "aui-lozenge aui-lozenge-current";
        } else {
            return "aui-lozenge";
        }
    }

    /**
     * Gets the content to be displayed on the View Archived Screen
     *
     * @return The contents to be displayed
     */
    public String getContent() {
        return this.content;
    }


    /**
     * Creates the list of archive history
     *
     * @return List containing the history info to be displayed on the table
     */
    public List<HashMap> getArchiveHistory() {
        // Only completed requests are listed, newest id first, with the ordering written into the
        // raw where clause.
        ArchiveRequest[] archiveRequestList = ao.find(ArchiveRequest.class, Query.select().where("STATUS = 'Completed' ORDER BY \"ID\" DESC"));
        List<HashMap> contentsList = new ArrayList<>();
        String archiveHomeDirFromSettings = settingsUtils.getArchiveHomeDirFromSettings();

        for (ArchiveRequest archiveRequest : archiveRequestList) {
            // Administrators see every completed archive. Anyone else sees only the archives for
            // which checkPermission grants access.
            if (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, loggedUser) || checkPermission(archiveRequest.getID())) {
                logger.debug("Loading information of archive: " + archiveRequest.getID());
                HashMap<String, Object> entryMap = new HashMap<String, Object>();
                entryMap.put("ID", archiveRequest.getID());
                entryMap.put("Name", archiveRequest.getName());

                // The folder path has no trailing separator. The zip is expected next to it as
                // home + id + ".zip", and "Exist" reports whether that file is present.
                entryMap.put("ArchivePath", archiveHomeDirFromSettings + archiveRequest.getID());
                entryMap.put("DateArchived", archiveRequest.getCreated());
                String archiveFilePath = archiveHomeDirFromSettings + archiveRequest.getID() + ".zip";
                entryMap.put("Exist", checkForArchiveFile(archiveFilePath));
                entryMap.put("Message", archiveRequest.getMessage());
                entryMap.put("ArchiveFile", archiveFilePath);
                // The stored user key is resolved even for users who are no longer known, so the
                // row can still show a name.
                ApplicationUser user = userManager.getUserByKeyEvenWhenUnknown(archiveRequest.getUserName());
                entryMap.put("UserName", user.getUsername());
                entryMap.put("DisplayName", user.getDisplayName());
                entryMap.put("Issues", archiveRequest.getSize());
                entryMap.put("Duration", compareDateTime(archiveRequest.getCreated(), archiveRequest.getCompleted()));
                HashMap<String, Object> details = new HashMap<String, Object>();
                // Basic-mode requests split the comma-joined selections that doArchive stored.
                // JQL-mode requests show only the query text.
                if (archiveRequest.getSelectMode().equalsIgnoreCase("BASIC")) {
                    details.put("StartDate", archiveRequest.getStartDate());
                    details.put("EndDate", archiveRequest.getEndDate());
                    details.put("Projects", archiveRequest.getMsProject().split(","));
                    details.put("Statues", archiveRequest.getMsIssueStatus().split(","));
                    details.put("IssueTypes", archiveRequest.getMsIssueType().split(","));
                } else {
                    details.put("JQL", archiveRequest.getJql());
                }

                details.put("Mode", archiveRequest.getSelectMode());
                details.put("Delete", archiveRequest.getRbDeleteIssue());
                entryMap.put("Details", details);
                contentsList.add(entryMap);
            } else logger.debug("User is unable to view this archive: " + archiveRequest.getID());
        }
        return contentsList;
    }

    private boolean checkPermission(int archiveRequestId) {
        boolean hasPermission = false;
        // Only the first permission row for the archive is consulted.
        ArchivePermission[] permissions = ao.find(ArchivePermission.class, Query.select().where("ARCHIVE_REQUEST_ID = ?", archiveRequestId));
        if (permissions.length >= 1) {
            logger.info("Permissions found");
            // Public access is the text "true", matched case-insensitively by parseBoolean, and it
            // grants access without checking roles or groups.
            hasPermission = Boolean.parseBoolean(permissions[0].getPublicPermission());
            if (hasPermission) {
                return hasPermission;
            }
            // The project role check comes next, and a true result skips the group loop below.
            hasPermission = PermissionUtils.hasProjectRole(projectManager, projectRoleManager, permissions[0].getProjectPermission(), loggedUser);

            // Group permission is stored as ';'-separated names with a trailing separator
            String groupString = permissions[0].getGroupPermission();
            if (!StringUtils.isBlank(groupString)) {
                // The final character is dropped before tokenizing. For example, "admins;devs;"
                // becomes "admins;devs", and the loop stops at the first group that contains the
                // user.
                StringTokenizer tokenizer = new StringTokenizer(groupString.substring(0, groupString.length() - 1), ";");
                GroupManager groupManager = ComponentAccessor.getGroupManager();
                while (tokenizer.hasMoreElements() && !hasPermission) {
                    hasPermission = groupManager.isUserInGroup(loggedUser, tokenizer.nextToken());
                }
            }

        } else {
            logger.info("No Permission");
        }
        return hasPermission;
    }

    /**
     * Calculates the duration of issues archived
     *
     * @param start Start Date/Time of the Archive Request
     * @param end   End Date/Time of the Archive Request
     * @return Calculated Difference between the 2 times
     */
    public String compareDateTime(String start, String end) {
        // Both times must match yyyy/MM/dd HH:mm:ss. A parse failure leaves the result empty.
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date1 = null;
        Date date2 = null;
        StringBuilder result = new StringBuilder();

        try {
            date1 = format.parse(start);
            date2 = format.parse(end);

            // Worked example: 10:00:00 to 11:02:05 is 3725000 ms, which gives 0 days, 1 hr, 2 mins
            // and 5 secs.
            long diff = date2.getTime() - date1.getTime();
            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);

            // Zero components are skipped, and every part ends with a space. The example above
            // yields "1hrs 2mins 5secs ", and identical times yield an empty string.
            if (diffDays > 0) result.append(diffDays + "days ");
            if (diffHours > 0) result.append(diffHours + "hrs ");
            if (diffMinutes > 0) result.append(diffMinutes + "mins ");
            if (diffSeconds > 0) result.append(diffSeconds + "secs ");

        } catch (ParseException e) {
            logger.error("Exception ", e);
        } catch (NullPointerException e) {
            logger.error("NullPointerException", e.getCause());
        }

        return result.toString();
    }

    /**
     * Checks for archive file that should be compressed from the archived issues
     *
     * @param filePathName Path of the file that will be read
     * @return Return true if file is found, otherwise return false if file is not found
     */
    public boolean checkForArchiveFile(String filePathName) {
        // Only existence is tested, so a directory with this name would also count as present.
        return new File(filePathName).exists();

    }

    public List getGroup() {
        GroupPickerSearchService groupPickerSearchService = ComponentAccessor.getComponent(GroupPickerSearchService.class);
        // Only the group names are kept, and the template receives a plain list of strings.
        List<Group> groupList = groupPickerSearchService.findGroups("");
        List<String> formattedList = new ArrayList<String>();
        for (Group g : groupList) {
            formattedList.add(g.getName());
        }
        return formattedList;
    }

    public List<HashMap> getProjectRole() {
        List<HashMap> projectRoleList = new ArrayList<HashMap>();
        // Each project role is exposed with its id and name, the values used when granting role
        // access to an archive.
        Collection<ProjectRole> projectRoles = projectRoleManager.getProjectRoles();
        for (ProjectRole projectRole : projectRoles) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ID", projectRole.getId());
            map.put("Name", projectRole.getName());
            projectRoleList.add(map);
        }
        return projectRoleList;
    }


    private boolean hasLicense() {
        boolean hasLicense = false;
        // The flag is reset on every call so that no earlier evaluation state leaks into
        // archiveCheck.
        usingEvaluationLicense = false;
        // A base URL containing that fixed text counts as licensed without consulting the license
        // manager, and it leaves the evaluation flag false.
        if (this.baseUrl.contains("samplevendor")) hasLicense = true;
        else if (licenseManager.getLicense().isDefined()) {

            PluginLicense license = licenseManager.getLicense().get();
            // A license that is present and carries no error is accepted, and the evaluation flag
            // is taken from the license itself.
            if (!license.getError().isDefined()) {
                hasLicense = true;
                usingEvaluationLicense = license.isEvaluation();
            }
        }
        return hasLicense;
    }

    public String getArchivePath() {
        return this.archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    // Reports the count set by the latest search or completed request.
    public int getNoIssue() {
        return noIssues;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(String selectMode) {
        this.selectMode = selectMode;
    }

    public String[] getMsProject() {
        return msProject;
    }

    public void setMsProject(String[] msProject) {
        this.msProject = msProject;
    }

    public String[] getMsIssueType() {
        return msIssueType;
    }

    public void setMsIssueType(String[] msIssueType) {
        this.msIssueType = msIssueType;
    }

    public String[] getMsIssueStatus() {
        return msIssueStatus;
    }

    public void setMsIssueStatus(String[] msIssueStatus) {
        this.msIssueStatus = msIssueStatus;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getJql() {
        return jql;
    }

    public void setJql(String jql) {
        this.jql = jql;
    }

    public String getRbDeleteIssue() {
        return rbDeleteIssue;
    }

    public void setRbDeleteIssue(String rbDeleteIssue) {
        this.rbDeleteIssue = rbDeleteIssue;
    }

    public String getBtnAction() {
        return btnAction;
    }

    public void setBtnAction(String btnAction) {
        this.btnAction = btnAction;
    }

    public Double getProgressBar() {
        return this.progressBar;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getOutputHtml() {
        return outputHtml;
    }

    public void setOutputHtml(String outputHtml) {
        this.outputHtml = outputHtml;
    }

    public String getOutputPdf() {
        return outputPdf;
    }

    public void setOutputPdf(String outputPdf) {
        this.outputPdf = outputPdf;
    }

    public String getArchiveHome() {
        // Returns the stored setting rather than the submitted archiveHome field, so the page
        // always shows the saved value.
        return settingsUtils.getArchiveHomeDirFromSettings();
    }

    public void setArchiveHome(String archiveHome) {
        this.archiveHome = archiveHome;
    }

    public boolean hasBetterPdfExporterPlugin() {
        // Checked on every call, so the result follows the PDF API's current availability.
        return pdfApiServiceHelper.getPdfApi() != null;
    }

    public boolean isUsingEvaluationLicense() {
        return this.usingEvaluationLicense;
    }

    // If the session has no web sudo, the manager takes over the response, typically to ask for
    // the password again, and this returns false so that the action stops there.
    private boolean checkWebSudo() {
        HttpServletRequest request = getHttpRequest();
        HttpServletResponse response = getHttpResponse();

        try {
            // This call throws WebSudoSessionException when the current session lacks web sudo.
            webSudoManager.willExecuteWebSudoRequest(request);

        } catch (WebSudoSessionException e) {
            webSudoManager.enforceWebSudoProtection(request, response);
            return false;
        }
        return true;
    }

    public static boolean isValidDate(String date) {
        boolean valid = false;
        try {
            // Blank input fails before any parsing.
            if (StringUtils.isBlank(date)) return false;
            String dateFormat = "yyyy-MM-dd";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
            // The length must equal the pattern's length of 10. This rejects "2017-8-4", which the
            // parser would accept, and "2017-08-04x", whose trailing text parse would ignore.
            if (date.trim().length() != simpleDateFormat.toPattern().length()) return false;
            // Strict parsing rejects impossible dates such as "2017-02-30" instead of rolling them
            // into the next month.
            simpleDateFormat.setLenient(false);
            simpleDateFormat.parse(date.trim());
            valid = true;
        } catch (ParseException pe) {
            // not a valid date
        }
        return valid;
    }
}
