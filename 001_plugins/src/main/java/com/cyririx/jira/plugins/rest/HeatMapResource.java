package com.cyririx.jira.plugins.rest;

import com.cyririx.jira.plugins.util.ErrorCollection;
import com.cyririx.jira.plugins.util.HeatMapCollector;
import com.cyririx.jira.plugins.util.SearchQueryBackedResource;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.charts.util.ChartUtils;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.rest.api.util.ValidationError;
import com.atlassian.jira.rest.v1.util.CacheControl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The REST resource that powers the plugin
 *
 */
@Named("HeatMapResource")
@Path("/heatmap")
public class HeatMapResource extends SearchQueryBackedResource {
	private static final Logger logger = Logger.getLogger("com.akeles.plugins.chmap.rest.HeatMapResource");
	private static final String datePickerFieldTypeKey = "com.atlassian.jira.plugin.system.customfieldtypes:datepicker";

	private final CustomFieldManager customFieldManager;
	private final IssueIndexManager issueIndexManager;
	private final PluginSettingsFactory pluginSettingsFactory;
	private final SearchProvider searchProvider;
	private final TimeZoneService timeZoneService;
	private final VelocityRequestContextFactory velocityRequestContextFactory;
	private final SearchService searchService;

	private static final String gadgetTitleParam = "gadgetTitle";
	private static final String filterIdParam = "filterId";
	private static final String datePeriodParam = "datePeriod";
	private static final String dateTypeParam = "dateType";
	private static final String intervalsParam = "intervals";
	private static final String intervalsTypeParam = "intervalsType";
	private static final String requestIdParam = "requestId";

	private DateTimeFormatter dateFormatter;

	@Inject
	public HeatMapResource(@ComponentImport ChartUtils chartUtils,
	                       @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
	                       @ComponentImport PermissionManager permissionManager,
	                       @ComponentImport VelocityRequestContextFactory velocityRequestContextFactory,
	                       @ComponentImport IssueIndexManager issueIndexManager,
	                       @ComponentImport SearchProvider searchProvider,
	                       @ComponentImport CustomFieldManager customFieldManager,
	                       @ComponentImport PluginSettingsFactory pluginSettingsFactory,
	                       @ComponentImport TimeZoneService timeZoneService,
	                       @ComponentImport SearchService searchService) {
		super(chartUtils, jiraAuthenticationContext, permissionManager);
		this.issueIndexManager = issueIndexManager;
		this.velocityRequestContextFactory = velocityRequestContextFactory;
		this.searchProvider = searchProvider;
		this.customFieldManager = customFieldManager;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.timeZoneService = timeZoneService;
		this.searchService = searchService;
	}

	@GET
	@Path("/validate")
	public Response validate(@QueryParam(gadgetTitleParam) String gadgetTitle,
	                         @QueryParam(filterIdParam) String filterId,
	                         @QueryParam(datePeriodParam) String datePeriod,
	                         @QueryParam(dateTypeParam) String dateType,
	                         @QueryParam(intervalsParam) String intervals,
	                         @QueryParam(intervalsTypeParam) String intervalsType) {
		logger.debug("\n--- Starting validation ---" +
				"\ngadgetTitle = " + gadgetTitle +
				"\nfilterId = " + filterId +
				"\ndatePeriod = " + datePeriod +
				"\ndateType = " + dateType +
				"\nintervals = " + intervals +
				"\nintervalsType = " + intervalsType);

		ErrorCollection errors = new ErrorCollection();
		HashMap<String, List<ValidationError>> errorsByField = new HashMap<>();

		// There should always be a filter ID
		if (filterId == null) {
			errors.addError(new ValidationError(filterIdParam, "No Filter Found"));
		} else if (!filterId.isEmpty() && !filterId.matches("\\s+") && !filterId.contains("-")) {
			try {
				Long.parseLong(filterId);
				// Add prefix for SearchProvider
				filterId = "filter-" + filterId;
			} catch (NumberFormatException e) {
				logger.debug("NumberFormatException: " + e);
			}
		}

		// Get the search request
		ErrorCollection searchRequestErrors = new ErrorCollection();
		// Errors go to a separate collection so their field names can be remapped before merging
		// into errors.
		resolveSearchRequest(filterId, searchRequestErrors, errorsByField);

		// Populate the field collection
		for (ValidationError error : searchRequestErrors.getErrors()) {
			String field;

			// Errors about "projectOrFilterId" are reported against the filter ID field.
			if ("projectOrFilterId".equals(error.getField())) {
				field = filterIdParam;
			} else {
				field = error.getField();
			}

			errors.addError(new ValidationError(field, error.getError(), error.getParams()));
		}

		// Validate intervals
		validateIntervals(errors, intervals, intervalsParam);

		if (errors.hasErrors()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(errors).build();
		} else {
			return Response.ok().build();
		}
	}

	/**
	 * Validates the given intervals string.
	 *
	 * @param errors             The collection of errors to add to
	 * @param intervals          The input intervals string
	 * @param intervalsParamName The name of the parameter being validated
	 */
	private void validateIntervals(ErrorCollection errors, String intervals, String intervalsParamName) {
		// A blank string such as " " passes this check and fails later as a non-number.
		if (null == intervals || intervals.equals("")) {
			errors.addError(new ValidationError(intervalsParamName, "Please define the intervals", intervals));
		} else {
			// Only spaces are stripped, not tabs. "10, 20,5" fails on the 3rd value because 20 >
			// 5, while equal neighbours are allowed. Trailing commas are dropped by split, but
			// ",1" yields an empty first element and a "Please only input numbers" error.
			String[] intervalsArray = intervals.replace(" ", "").split(",");
			final int numIntervals = intervalsArray.length;

			for (int i = 0; i < numIntervals; i++) {
				try {
					int currVal = Integer.parseInt(intervalsArray[i]);
					// A non-numeric previous value throws here as well, so one bad entry can
					// produce two "Please only input numbers" errors.
					if (i > 0 && Integer.parseInt(intervalsArray[i - 1]) > currVal) {
						errors.addError(new ValidationError(intervalsParamName,
								"The " + ordinalSuffix(i + 1) + " value must be more than or equal to the " + ordinalSuffix(i) + " value",
								intervals));
					}
				} catch (NumberFormatException e) {
					errors.addError(new ValidationError(intervalsParamName, "Please only input numbers", intervals));
				}
			}
		}
	}

	/**
	 * Adds a suffix to the given number. For example, given 1, return 1st.
	 *
	 * @param n The number
	 * @return The string that includes the number and the suffix
	 */
	private String ordinalSuffix(int n) {
		// Only 1, 2 and 3 get special suffixes. Every other number gets "th".
		String ordinal = n + "th";

		switch (n) {
			case 1:
				ordinal = "1st";
				break;
			case 2:
				ordinal = "2nd";
				break;
			case 3:
				ordinal = "3rd";
				break;
		}
		return ordinal;
	}

	/**
	 * Generates the properties object that represent the heat map result and other non-error results.
	 *
	 * @param gadgetTitle The title of the gadget
	 * @param filterId    The ID of the filter
	 * @param datePeriod  The date range
	 * @param dateType    The date field search type
	 * @return The Response object to be returned to the client
	 */
	@GET
	@Path("/generate")
	public Response generate(@QueryParam(gadgetTitleParam) String gadgetTitle,
	                         @QueryParam(filterIdParam) String filterId,
	                         @QueryParam(datePeriodParam) String datePeriod,
	                         @QueryParam(dateTypeParam) String dateType) {
		logger.debug("\n--- Starting validation ---" +
				"\ngadgetTitle = " + gadgetTitle +
				"\nfilterId = " + filterId +
				"\ndatePeriod = " + datePeriod +
				"\ndateType = " + dateType);

		HashMap<String, List<ValidationError>> errorsByField = new HashMap<>();
		ErrorCollection errors = new ErrorCollection();

		// Only generate data when the stored configuration key matches
		PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		String configKey = (String) pluginSettings.get("com.cyririx.jira.plugins.rest.HeatMapAdminResource$Config.key");

		// The comparison ignores case. With no stored key or a different one, the response is 200
		// with an empty body, not an error.
		if (configKey != null && configKey.equalsIgnoreCase("LICENSE_KEY_PLACEHOLDER")) {
			// Unlike validate, the filter ID is passed on as received, without adding the
			// "filter-" prefix.
			SearchRequest searchRequest = resolveSearchRequest(filterId, errors, errorsByField);

			// Build the heat map properties object
			HeatMapProperties properties = null;
			// Any exception is reported against the gadget title, including a null datePeriod, a
			// null searchRequest or a failed search.
			try {
				properties = buildHeatMapProperties(searchRequest, dateType, datePeriod);
			} catch (Exception e) {
				errors.addError(new ValidationError(gadgetTitleParam, "Please check gadget parameters", gadgetTitle));
			}

			if (errors.hasErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(errors).build();
			} else {
				// NO_CACHE because the result depends on the current date and the user's time
				// zone.
				return Response.ok(properties).cacheControl(CacheControl.NO_CACHE).build();
			}
		} else {
			return Response.ok().build();
		}
	}

	/**
	 * Checks whether the date field ID refers to:
	 * 1) The due date field, or
	 * 2) A date picker custom field
	 *
	 * @param dateFieldId The field ID
	 * @return True if the field holds a date without time
	 */
	private boolean isDateInDays(@NotNull String dateFieldId) {
		// Only duedate and date picker custom fields count as date-only. Built-in timestamp
		// fields, other custom field types and IDs with no matching field all return false.
		boolean isDateInDays = dateFieldId.equals("duedate");

		if (!isDateInDays && dateFieldId.contains("customfield")) {
			// Check if it's a date picker custom field
			CustomField customField = customFieldManager.getCustomFieldObject(dateFieldId);
			isDateInDays = customField != null && customField.getCustomFieldType().getKey().equals(datePickerFieldTypeKey);
		}

		logger.debug("Is date value in days? [" + isDateInDays + "]");
		return isDateInDays;
	}

	/**
	 * Runs through the main logic for generating the data that the heat map uses.
	 *
	 * @param searchRequest The search request from the filter
	 * @param dateType      The date type selected
	 * @param datePeriod    The date range
	 * @return The heat map properties representing the heat map, as well as other non-error data
	 * @throws SearchException Thrown if the search fails
	 */
	@NotNull
	private HeatMapProperties buildHeatMapProperties(SearchRequest searchRequest, String dateType, @NotNull String datePeriod) throws SearchException {
		// Use the logged in user's timezone
		TimeZone userTimeZone = timeZoneService.getUserTimeZoneInfo(new JiraServiceContextImpl(authenticationContext.getLoggedInUser())).toTimeZone();
		ZoneId timeZoneId = userTimeZone.toZoneId();
		// Set here and read later by buildDateRangeClause and removeTimeFromDate, so this method
		// must run before buildResultProperties. Dates are formatted as yyyy-MM-dd in the user's
		// zone, not the server's.
		dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(timeZoneId);
		boolean isDateInDays = isDateInDays(dateType);

		// Both start at the current moment in the user's zone. The time is reset further down.
		Calendar start = Calendar.getInstance(userTimeZone);
		Calendar end = Calendar.getInstance(userTimeZone);
		int currentYear = start.get(Calendar.YEAR);
		int currentMonth = start.get(Calendar.MONTH);

		// Calendar months are zero-based, so 0 is January and 11 is December. "0" is the previous
		// calendar year and "1" the current one. "2" runs from the 1st of this month a year ago to
		// the end of this month. Any other value runs from the 1st of this month to the end of the
		// same month next year. A null datePeriod throws NullPointerException, which the caller
		// catches.
		switch (datePeriod) {
			case "0":
				start.set(Calendar.DAY_OF_YEAR, 1);
				start.add(Calendar.YEAR, -1);
				end.add(Calendar.YEAR, -1);
				end.set(Calendar.MONTH, Calendar.DECEMBER);
				end.set(Calendar.DATE, 31);
				break;
			case "1":
				start.set(currentYear, Calendar.JANUARY, 1);
				end.set(Calendar.MONTH, Calendar.DECEMBER);
				end.set(Calendar.DATE, 31);
				break;
			case "2":
				start.set(currentYear - 1, currentMonth, 1);
				// In December, month index 12 rolls over to January of the following year because
				// Calendar is lenient by default. The subtraction below then lands on 31 December.
				end.set(currentYear, (currentMonth + 1), 1);
				// End date is set to the day before the 1st day of the following month
				end.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case "3":
			default:
				start.set(currentYear, currentMonth, 1);
				end.set(currentYear + 1, (currentMonth + 1), 1);
				// End date is set to the day before the 1st day of the following month
				end.add(Calendar.DAY_OF_MONTH, -1);
				break;
		}

		logger.debug("start mth = " + start.get(Calendar.MONTH) + ", end month = " + end.get(Calendar.MONTH));
		setTimeOfDay(start, 0, 0, 0, 0);
		if (isDateInDays) {
			// Use the time 00:00:00.000
			setTimeOfDay(end, 0, 0, 0, 0);
		} else {
			// Use the date field up to time 23:59:59 to include issues that are on the end date
			setTimeOfDay(end, 23, 59, 59, 999);
		}

		// Per-month issue counts for each day of the month
		HashMap<String, int[]> statsMap = new HashMap<>();

		// Initialize the collector
		HeatMapCollector collector = new HeatMapCollector(statsMap, dateType, isDateInDays, timeZoneId, issueIndexManager.getIssueSearcher());

		// Get the query
		Query query = buildJqlQuery(searchRequest, dateType, start, end);
		logger.debug("JQL query = [" + searchService.getJqlString(query) + "]");

		// Build the SearchQuery from the query. This will be used later to determine the total number of issues.
		SearchQuery sq = SearchQuery.create(query, authenticationContext.getLoggedInUser());

		// Issue the search to retrieve the issues
		searchProvider.search(sq, collector);

		// Run through the stats map to generate the data
		return buildResultProperties(sq, searchRequest, dateType, statsMap, start, end, timeZoneId);
	}

	/**
	 * Builds the JQL query based on the filter and the date range to limit the results.
	 *
	 * @param searchRequest The filter's search request
	 * @param dateType      The date field to be charted
	 * @param start         The start date
	 * @param end           The end date
	 * @return The filter's query limited to the date range
	 */
	@NotNull
	private Query buildJqlQuery(@NotNull SearchRequest searchRequest, @NotNull String dateType, @NotNull Calendar start, @NotNull Calendar end) {
		logger.debug("Calling getQuery()");
		logger.debug("\tsearchRequest ID = [" + searchRequest.getId() + "]");
		logger.debug("\tquery string [" + searchRequest.getQuery().getQueryString() + "]");
		logger.debug("\tFilter JQL = [" + searchService.getJqlString(searchRequest.getQuery()) + "]");
		logger.debug("\tdatetype = [" + dateType + "]");
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(searchRequest.getQuery());
		final Date startDate = start.getTime();
		final Date endDate = end.getTime();
		logger.debug("\tstartDate = [" + startDate + "]");
		logger.debug("\tendDate = [" + endDate + "]");

		switch (dateType) {
			case "created": {
				builder.where().and().createdBetween(startDate, endDate);
				break;
			}
			case "updated": {
				builder.where().and().updatedBetween(startDate, endDate);
				break;
			}
			case "resolutiondate": {
				builder.where().and().resolutionDateBetween(startDate, endDate);
				break;
			}
			case "duedate": {
				builder.where().and().dueBetween(startDate, endDate);
				break;
			}
			// An unknown custom field only logs an error, and the query keeps the filter's JQL
			// with no date limit.
			default: {
				CustomField cf = customFieldManager.getCustomFieldObject(dateType);

				if (cf != null) {
					// Both bounds are inclusive and grouped with sub() so the AND binds to the
					// filter's query as one clause.
					builder.where().and().sub()
							.addDateCondition(cf.getClauseNames().getPrimaryName(), Operator.GREATER_THAN_EQUALS, startDate).and()
							.addDateCondition(cf.getClauseNames().getPrimaryName(), Operator.LESS_THAN_EQUALS, endDate)
							.endsub();
				} else {
					logger.error("Unable to find custom field [" + dateType + "]");
				}
				break;
			}
		}

		logger.debug("builder.buildQuery(): " + builder.buildQuery());
		return builder.buildQuery();
	}

	/**
	 * Sets the time of the given Calendar object to the given time.
	 *
	 * @param cal         The calendar to change
	 * @param hour_of_day The hour of the day
	 * @param minute      The minute
	 * @param second      The second
	 * @param millisecond The millisecond
	 */
	private void setTimeOfDay(Calendar cal, int hour_of_day, int minute, int second, int millisecond) {
		cal.set(Calendar.HOUR_OF_DAY, hour_of_day);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, millisecond);
	}

	/**
	 * Builds the properties object that represents the result.
	 *
	 * @param query         The full search query
	 * @param searchRequest The search request
	 * @param dateType      The selected date type
	 * @param monthStats    The stats map, containing the stats for each month and day frequency
	 * @param start         The start date
	 * @param end           The end date
	 * @param timeZoneId    The timezone of the selected user
	 * @return The properties object to be returned to the client side
	 */
	private HeatMapProperties buildResultProperties(SearchQuery query, SearchRequest searchRequest, String dateType, HashMap<String, int[]> monthStats, Calendar start, Calendar end, ZoneId timeZoneId) {
		try {
			// The hit count is only logged, and any failure is ignored.
			logger.debug("getProperResults() issue total: " + searchProvider.getHitCount(query));
		} catch (Exception e) {
			logger.debug("Error getProperResults(): " + e);
		}

		// Build the filter property
		String filterUrl = this.getIssueNavigatorUrl() + "&" + requestIdParam + "=" + searchRequest.getId();
		boolean hasIssuesInRange = !monthStats.isEmpty();

		FilterProperties filter = new FilterProperties(searchRequest.getName(), searchRequest.getDescription(), filterUrl, hasIssuesInRange);

		JSONObject data = new JSONObject();
		int totalIssuesInPeriod = 0;
		// currentDay starts at local midnight of the first day. Only month, year and day change
		// afterwards, so every entry stays at midnight.
		Calendar currentDay = Calendar.getInstance(start.getTimeZone());
		currentDay.setTime(removeTimeFromDate(start.getTime(), timeZoneId));

		String busiestDay = "-";
		int busiestDayFreq = 0;
		String busiestDayOfPeriodCal = "";
		Calendar busiestDayOfPeriod = null;
		String busiestMonth = "-";
		int busiestMonthFreq = 0;
		String busiestMonthOfPeriodCal = "";
		Calendar busiestMonthOfPeriod = null;

		// Resolve field name, this is required for querying items
		String fieldForFiltering = resolveFieldName(dateType);

		// This mutates the caller's end Calendar. The last day becomes an exclusive bound at the
		// next midnight, so 23:59:59.999 on the end day becomes 00:00 of the following day.
		setTimeOfDay(end, 0, 0, 0, 0);
		end.add(Calendar.DAY_OF_MONTH, 1);
		String filterQuery = "filter = " + searchRequest.getId();
		String allIssuesQuery = filterQuery + " AND " + buildDateRangeClause(fieldForFiltering, start, end);
		logger.debug("Total issues JQL [" + allIssuesQuery + "]");
		logger.debug("fieldForSearching: " + fieldForFiltering);

		logger.debug("statsMap: " + monthStats.size());
		// Iterate over the statsMap
		for (Map.Entry<String, int[]> entry : monthStats.entrySet()) {
			int totalIssuesPerCal = 0;
			String[] monthAndYear = entry.getKey().split("-");
			// Month and year are set before the day. Calendar recomputes only when read, so a day
			// left over from an earlier month is replaced before it can roll the date. The month
			// is used as a zero-based Calendar month.
			currentDay.set(Calendar.MONTH, Integer.parseInt(monthAndYear[0]));
			currentDay.set(Calendar.YEAR, Integer.parseInt(monthAndYear[1]));

			int[] dayCountList = entry.getValue();
			// Always reads 31 slots, whatever the month's length. Index 0 is day 1, and days with
			// no issues hold 0 and are skipped.
			for (int i = 0; i < 31; i++) {
				final int freq = dayCountList[i];

				if (freq > 0) {
					// The array index is zero-based, days of month start at 1
					currentDay.set(Calendar.DAY_OF_MONTH, (i + 1));

					// Strict comparison keeps the first maximum seen. HashMap iteration order is
					// unspecified, so which of several tied days or months wins is not fixed.
					if (freq > busiestDayFreq) {
						busiestDayFreq = freq;
						busiestDayOfPeriod = (Calendar) currentDay.clone();
					}

					totalIssuesPerCal += freq;
					totalIssuesInPeriod += freq;
					addHeatMapEntry(data, currentDay, timeZoneId, freq);
				}
			}

			// Update the busiest month, if necessary.
			if (totalIssuesPerCal > busiestMonthFreq) {
				busiestMonthFreq = totalIssuesPerCal;
				busiestMonthOfPeriod = (Calendar) currentDay.clone();
			}
		}

		// Set the date time format
		if (busiestDayOfPeriod != null) {
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy");
			dateTimeFormat.setTimeZone(start.getTimeZone());
			busiestDay = dateTimeFormat.format(busiestDayOfPeriod.getTime());

			// The range ends at the start of the next day
			Calendar nextDay = (Calendar) busiestDayOfPeriod.clone();
			nextDay.add(Calendar.DAY_OF_MONTH, 1);
			busiestDayOfPeriodCal = buildDateRangeClause(fieldForFiltering, busiestDayOfPeriod, nextDay);
		}

		if (null != busiestMonthOfPeriod) {
			// The month name uses the JVM default locale, not the user's.
			busiestMonth = busiestMonthOfPeriod.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
			// The range is widened to the whole month: from the 1st inclusive to the 1st of the
			// next month exclusive.
			busiestMonthOfPeriod.set(Calendar.DAY_OF_MONTH, 1);

			// The end date represents the 1st day of the following month without the time
			Calendar endOfMonth = (Calendar) busiestMonthOfPeriod.clone();
			endOfMonth.add(Calendar.MONTH, 1);
			busiestMonthOfPeriodCal = buildDateRangeClause(fieldForFiltering, busiestMonthOfPeriod, endOfMonth);
		}

		// Clause template for a single heat map day, with *selectedday* and *nextday* as placeholders
		String dayQueryClause = "\"" + fieldForFiltering + "\" >= *selectedday* AND \"" + fieldForFiltering + "\" < *nextday*";
		logger.debug("Total issues [" + totalIssuesInPeriod + "]");
		logger.debug("Busiest month [" + busiestMonth + "]");
		logger.debug("Busiest day [" + busiestDay + "]");

		return new HeatMapProperties(filter, data.toString(),
				start.get(Calendar.YEAR), start.get(Calendar.MONTH),
				totalIssuesInPeriod,
				busiestDay, busiestDayOfPeriodCal,
				busiestMonth, busiestMonthOfPeriodCal,
				dayQueryClause,
				getSearchURLPrefix(),

				filterQuery, allIssuesQuery);
	}


	/**
	 * Builds the heat map entries based on the given parameters.
	 *
	 * @param data    The data to convert into JSON
	 * @param cal     The date to set as the entry's timestamp
	 * @param zoneId  The user's timezone
	 * @param dayFreq The frequency of the date
	 */
	private void addHeatMapEntry(JSONObject data, Calendar cal, ZoneId zoneId, int dayFreq) {
		try {
			LocalDateTime local = LocalDateTime.ofInstant(cal.toInstant(), zoneId);

			// Convert to unix timestamp
			long unixTimestamp = local.toEpochSecond(ZoneOffset.UTC);
			logger.debug("Date [" + local + "] unix timestamp [" + unixTimestamp + "]");

			// Put the timestamp in the JSONObject
			data.put(String.valueOf(unixTimestamp), dayFreq);
		} catch (JSONException e) {
			logger.error("Error updating heatmap data", e);
		}
	}

	/**
	 * Builds a clause to cap the datetime into a date range.
	 *
	 * @param field         The field to be searched in JQL format
	 * @param startInclusive The start date
	 * @param endExclusive         The end date
	 */
	@NotNull
	private String buildDateRangeClause(String field, @NotNull Calendar startInclusive, @NotNull Calendar endExclusive) {
		// The start is inclusive and the end exclusive, both as yyyy-MM-dd dates in the user's
		// zone.
		return "\"" + field + "\" >= " + dateFormatter.format(startInclusive.getTime().toInstant()) +
				" AND \"" + field + "\" < " + dateFormatter.format(endExclusive.getTime().toInstant());
	}

	/**
	 * Resolves the field name into a JQL-compatible string
	 *
	 * @param dateType The date field ID
	 * @return The JQL-compatiable field name
	 */
	@NotNull
	private String resolveFieldName(@NotNull String dateType) {
		String fieldForSearching;

		if (dateType.equals("created") ||
				dateType.equals("updated") ||
				dateType.equals("resolutiondate") ||
				dateType.equals("duedate")) {
			fieldForSearching = dateType;
		} else {
			// Handle custom fields
			// Add "cf" prefix, remove "customfield"
			fieldForSearching = "cf[" + dateType.substring(dateType.indexOf('_') + 1) + "]";
		}

		return fieldForSearching;
	}

	/**
	 * Removes the time from the date to display on results
	 *
	 * @param date       The date to truncate
	 * @param timeZoneId The timezone the day starts in
	 * @return The start of the date's day, or the date itself if it cannot be parsed
	 */
	private Date removeTimeFromDate(@NotNull Date date, ZoneId timeZoneId) {
		try {
			// Formatting to a local date string and parsing it back drops the time. The start of
			// that day is then taken in the given zone.
			LocalDate localDate = LocalDate.parse(dateFormatter.format(date.toInstant()));
			return Date.from(localDate.atStartOfDay(timeZoneId).toInstant());
		} catch (DateTimeParseException e) {
			logger.debug("DateTimeParseException [removeTimeFromDate]: " + e);
			// On a parse failure the original date is returned with its time unchanged.
			return date;
		}
	}

	@NotNull
	private String getIssueNavigatorUrl() {
		// The filter URL appends "&requestId=" to this, so the query string must already be
		// started here.
		return getBaseUrl() + "/secure/IssueNavigator.jspa?mode=hide";
	}

	@NotNull
	private String getSearchURLPrefix() {
		return getBaseUrl() + "/secure/IssueNavigator.jspa?mode=hide&reset=true&jqlQuery=";
	}

	private String getBaseUrl() {
		return velocityRequestContextFactory.getJiraVelocityRequestContext().getCanonicalBaseUrl();
	}

	/**
	 * JAXB body for /generate. The query strings are full navigator URLs built from the search URL
	 * prefix.
	 */
	@XmlRootElement
	public static class HeatMapProperties {
		@XmlElement
		private FilterProperties filter;

		@XmlElement
		private String dataString;

		@XmlElement
		private int year;

		@XmlElement
		private int month;

		@XmlElement
		private int totalIssues;

		@XmlElement
		private String busiestDay;

		@XmlElement
		private String busiestDayQueryString;

		@XmlElement
		private String busiestMonth;

		@XmlElement
		private String busiestMonthQueryString;

		@XmlElement
		private String dayQueryString;

		@XmlElement
		private String explorerURL;

		/**
		 * No-argument constructor for JAXB.
		 */
		private HeatMapProperties() {
		}

		public HeatMapProperties(FilterProperties filter, String dataString,
		                         int year, int month, int totalIssues,
		                         String busiestDay, String busiestDayOfPeriodCal, String busiestMonth,
		                         String busiestMonthOfPeriodCal,
		                         String dayQueryClause, String searchURLPrefix,
		                         String filterQuery, String fullQuery) {
			this.filter = filter;
			this.dataString = dataString;
			this.year = year;
			this.month = month;
			this.totalIssues = totalIssues;
			this.busiestDay = busiestDay;
			// Check if there busiestDayOfPeriod is empty or not
			if (busiestDayOfPeriodCal.equals("")) {
				busiestDayQueryString = searchURLPrefix + filterQuery;
			} else {
				// Check if the filter's there
				if (!filterQuery.equals("")) {
					busiestDayQueryString = searchURLPrefix + filterQuery + " AND " + busiestDayOfPeriodCal;
				} else {
					busiestDayQueryString = searchURLPrefix + busiestDayOfPeriodCal;
				}
			}

			this.busiestMonth = busiestMonth;
			if (busiestMonthOfPeriodCal.equals("")) {
				busiestMonthQueryString = searchURLPrefix + filterQuery;
			} else {
				if (!filterQuery.equals("")) {
					busiestMonthQueryString = searchURLPrefix + filterQuery + " AND " + busiestMonthOfPeriodCal;
				} else {
					busiestMonthQueryString = searchURLPrefix + busiestMonthOfPeriodCal;
				}
			}

			// Check if there's a subscribed filter
			dayQueryString = !filterQuery.equals("") ? searchURLPrefix + filterQuery + " AND " + dayQueryClause : searchURLPrefix + dayQueryClause;

			// The full query is for the total issues
			explorerURL = searchURLPrefix + fullQuery;
		}

		// Constructor for errors
		public HeatMapProperties(FilterProperties filter) {
			this.filter = filter;
		}

		public FilterProperties getFilter() {
			return filter;
		}

		public String getDataString() {
			return dataString;
		}

		public int getYear() {
			return year;
		}

		public int getMonth() {
			return month;
		}

		public int getTotalIssues() {
			return totalIssues;
		}

		public String getBusiestDay() {
			return busiestDay;
		}

		public String getBusiestDayQueryString() {
			return busiestDayQueryString;
		}

		public String getBusiestMonth() {
			return busiestMonth;
		}

		public String getBusiestMonthQueryString() {
			return busiestMonthQueryString;
		}

		public String getDayQueryString() {
			return dayQueryString;
		}

		public String getExplorerURL() {
			return explorerURL;
		}
	}
}
