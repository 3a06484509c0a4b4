/*
 * Admin web action that loads and saves the StMaps mapping for one project. Form values arrive
 * through the setters. doExecute checks that the caller is an admin; if the project has exactly
 * one valid mapping, it copies that mapping into the fields through setValues and then renders
 * "edit". doSave repeats the admin check and validates the number field, warning level and JQL. It
 * then creates a mapping or updates an existing one and redirects to the configstmap servlet.
 * getDateList and getNumList build the dropdown choices from the built-in date fields and from
 * matching custom fields.
 */
package com.cyririx.jira.plugins.config;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.helper.STHelper;
import com.cyririx.jira.plugins.helper.STSetupHelper;
import com.cyririx.jira.plugins.util.Pair;
import com.cyririx.jira.plugins.util.PluginValidation;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class StMapConfig extends JiraWebActionSupport 
{
	private final Logger logger = Logger.getLogger(StMapConfig.class);
	private final ActiveObjects ao;
	private final CustomFieldManager customFieldManager;
	private final ProjectManager projectManager;
	private final UserManager userManager;
	private final STSetupHelper setupHelper;
	private final STHelper helper;
	private String errorMsg = "";
	/**
	 * Set once in the constructor from PluginValidation and only passed to the view through
	 * getLicensed.
	 */
	private boolean licensed = false;
	
	/**
	 * The value -1 means no project was given: doExecute then skips loading, and doSave redirects
	 * without storing anything.
	 */
	private long projId = -1;
	private String projName = "";
	private String dateField = "";
	private List<Pair<String, String>> dateList = new ArrayList<Pair<String, String>>();
	private String numField = "";
	private List<Pair<String, String>> numList = new ArrayList<Pair<String, String>>();
	/**
	 * Default shown on the form until a stored mapping replaces it; doSave accepts only values
	 * from 0 to 100 inclusive.
	 */
	private double warnLevel = 70;
	private int notify = 0;
	private String frequency = "daily";
	private String jql = "";

	public StMapConfig(ActiveObjects ao, UserManager userManager, ApplicationProperties applicationProperties,
			CustomFieldManager customFieldManager, ProjectManager projectManager,
			PluginLicenseManager licenseManager) 
	{
		this.ao = ao;
		this.userManager = userManager;
		this.customFieldManager = customFieldManager;
		this.projectManager = projectManager;
		setupHelper = new STSetupHelper();
		helper = new STHelper();
		licensed = new PluginValidation(applicationProperties, licenseManager).isLicensed();
	}
	
	public String getErrorMsg()
	{
		return errorMsg;
	}
	
	public String getContextPath() 
	{
		return getHttpRequest().getContextPath();
	}
	
	public boolean getLicensed() {
		return licensed;
	}
	
	public long getProjId() 
	{
		return projId;
	}

	public void setProjId(long projId) 
	{
		this.projId = projId;
	}

	/**
	 * While the project exists, each call reads the name from the project manager and overwrites
	 * any submitted projName, which is the value doSave later stores.
	 */
	public String getProjName() 
	{
		Project project = projectManager.getProjectObj(projId);
		if (project != null)
			projName = project.getName();
		return projName;
	}

	public void setProjName(String projName) 
	{
		this.projName = projName;
	}
	
	public String getDateField() 
	{
		return dateField;
	}

	public void setDateField(String dateField) 
	{
		this.dateField = dateField;
	}

	public List<Pair<String, String>> getDateList() 
	{
		// The list is rebuilt on every call, so repeated rendering does not pile up entries. The
		// four built-in date keys always come first, in this fixed order, before any custom
		// fields.
		dateList = new ArrayList<Pair<String, String>>();
		
		dateList.add(new Pair<String, String>("created", "Created Date"));
		dateList.add(new Pair<String, String>("due", "Due Date"));
		dateList.add(new Pair<String, String>("resolution", "Resolution Date"));
		dateList.add(new Pair<String, String>("updated", "Updated Date"));
		// The key is the name followed by the numeric id. This sorts custom fields by name and
		// keeps fields with the same name apart: "Go Live" with ids 10100 and 10200 gives "Go
		// Live10100" and "Go Live10200", so both stay in the list.
		TreeMap<String, Pair<String, String>> dateFieldSortingMap = new TreeMap<String, Pair<String, String>>();
		List<CustomField> customFieldObjects = customFieldManager.getCustomFieldObjects();
		for (CustomField customField : customFieldObjects)
		{
			String customFieldTypeKey = customField.getCustomFieldType().getKey();

			// Only datepicker and datetime field types qualify, compared without regard to case.
			// Each Pair holds the field id as the value and the field name as the label.
			if (customFieldTypeKey.equalsIgnoreCase ("com.atlassian.jira.plugin.system.customfieldtypes:datepicker")
					|| customFieldTypeKey.equalsIgnoreCase ("com.atlassian.jira.plugin.system.customfieldtypes:datetime"))
			{
				// skip the plugin's own contract date fields
				if (!customField.getName().equals("ST: Contract Start Date") && !customField.getName().equals("ST: Contract End Date"))
					dateFieldSortingMap.put(customField.getName() + customField.getIdAsLong(), new Pair<String, String>(customField.getId(),customField.getName()));
			}
		}
		for (String nameFieldKey : dateFieldSortingMap.keySet()) 
		{
			dateList.add(dateFieldSortingMap.get(nameFieldKey));
		}
		logger.debug("date field size = " + dateList.size());
		return dateList;
	}

	public String getNumField() 
	{
		return numField;
	}

	public void setNumField(String numField) 
	{
		this.numField = numField;
	}

	public List<Pair<String, String>> getNumList() 
	{
		// There are no built-in entries here. If no float or exactnumber field exists other than
		// "ST: Total Credits", the list is empty and doSave then rejects the form because numField
		// is empty.
		numList = new ArrayList<Pair<String, String>>();
		TreeMap<String, Pair<String, String>> numFieldSortingMap = new TreeMap<String, Pair<String, String>>();
		List<CustomField> customFieldObjects = customFieldManager.getCustomFieldObjects();
		for (CustomField customField : customFieldObjects)
		{
			String customFieldTypeKey = customField.getCustomFieldType().getKey();

			if (customFieldTypeKey.equalsIgnoreCase ("com.atlassian.jira.plugin.system.customfieldtypes:float")
					|| customFieldTypeKey.equalsIgnoreCase ("com.atlassian.jira.plugin.system.customfieldtypes:exactnumber"))
			{
				// skip the plugin's own credits field
				if (!customField.getName().equals("ST: Total Credits"))
					numFieldSortingMap.put(customField.getName() + customField.getIdAsLong(), new Pair<String, String>(customField.getId(),customField.getName()));
			}
		}
		for (String nameFieldKey : numFieldSortingMap.keySet()) 
		{
			numList.add(numFieldSortingMap.get(nameFieldKey));
		}
		logger.debug("num field size = " + numList.size());
		return numList;
	}
	
	public double getWarnLevel() 
	{
		return warnLevel;
	}

	public void setWarnLevel(double warnLevel) 
	{
		this.warnLevel = warnLevel;
	}

	public int getNotify() 
	{
		return notify;
	}

	public void setNotify(int notify) 
	{
		this.notify = notify;
	}

	public String getFrequency() 
	{
		return frequency;
	}

	public void setFrequency(String frequency) 
	{
		this.frequency = frequency;
	}

	public String getJql() 
	{
		return jql;
	}

	public void setJql(String jql) 
	{
		this.jql = jql;
	}

	public String doExecute() throws Exception 
	{
		logger.debug("doExecute() with template id = [" + projId + "]");

		// A null profile, meaning no logged-in user, or a non-admin user gets the "deny" result
		// before any data is read.
		UserProfile user = userManager.getRemoteUser(getHttpRequest());
		if(user == null || !userManager.isAdmin(user.getUserKey()))
		{
			logger.debug("doExecute(): User Authentication Fail [2.0]");
			return "deny";
		}

		if (projId != -1)
		{
		    // Only VALID rows are read here. If none or more than one are found, the fields keep
		    // their defaults or the submitted values.
		    STMap[] stMaps = ao.find(STMap.class,
	                Query.select()
	                .where("PROJ_ID = ? AND VALID = ?", projId, true));
		    if (stMaps.length == 1)
		    	setValues(stMaps[0]);
		}
		
		return "edit";
	}
	
	public String doSave() throws Exception
	{
		logger.debug("saving with project id = " + projId + " [" + projName + "] with warn level = " + warnLevel);
		logger.debug("date and num field id = " + dateField + " and " + numField);
		logger.debug("notify level = " + notify + " to check " +frequency);
		logger.debug("jql = " + jql);
		
		UserProfile user = userManager.getRemoteUser(getHttpRequest());
		if(user == null || !userManager.isAdmin(user.getUserKey()))
		{
			logger.debug("doSave(): User Authentication Fail [2.0]");
			return "deny";
		}
		
		// Only the number field is required; dateField is not checked and may be stored empty.
		if ( (numField == null) || numField.isEmpty() )
		{
			errorMsg = "Please ensure that a Reference Number Field is selected. If there is no Reference Number Field available for selection, please create a JIRA Number Custom Field first";
            return "edit";
		}
		
		// Both ends of the range are accepted: 100 passes and 100.5 is rejected, each time keeping
		// the user on the edit form with errorMsg set.
		if ( (warnLevel < 0) || (warnLevel > 100) )
		{
			errorMsg = "Please ensure that the warning level is a positive percentage between 0 to 100";
            return "edit";
		}
	     
	    // An empty JQL skips validation, so a mapping without a filter is allowed; any non-empty
	    // text must pass setupHelper.validJQL.
	    if ( !jql.isEmpty() && !setupHelper.validJQL(jql))
	    {
            errorMsg = "Please ensure that the JQL expression entered is valid";
            return "edit";
	    }
		
		// This check runs after field validation, so a form with bad values and no project shows
		// the error message instead of redirecting.
		if (projId == -1)
		{
			logger.error("Project ID not found!!!");
			return getRedirect("/plugins/servlet/configstmap");
		}
		
		logger.debug("saving config for project " + projId);
		
	    // This lookup ignores VALID, so a row previously marked invalid is reused and set valid
	    // again instead of a second row being created.
	    STMap[] stMaps = ao.find(STMap.class,
                Query.select()
                .where("PROJ_ID = ?", projId));
	    if (stMaps.length == 0)
	    {
	    	// The keys are the column names that Active Objects derives from the getters, for
	    	// example getProjId becomes PROJ_ID, matching the names used in the queries.
	    	Map<String, Object> m = new HashMap<String, Object>();
	    	m.put("PROJ_ID", projId);
	    	m.put("PROJ_NAME", projName);
	    	m.put("VALID", true);
	    	m.put("DATE_ID", dateField);
	    	m.put("NUMBER_ID", numField);
	    	m.put("WARNING_LEVEL", warnLevel);
	    	m.put("NOTIFY_LEVEL", notify);
	    	m.put("FREQUENCY", frequency);
	    	m.put("JQL", jql);
	    	
	    	ao.create(STMap.class, m);
	    }
	    else
	    {
	    	// keep the last mapping and remove any duplicates
	    	STMap stMap = stMaps[0];
	    	if (stMaps.length > 1)
	    	{
	    		logger.error("No. of STMaps found = " + stMaps.length);
		    	// The last row returned is kept and every earlier one is deleted, so one row
		    	// remains for the project. For example, with three rows, index 2 is updated and
		    	// indexes 0 and 1 are removed.
		    	stMap = stMaps[ stMaps.length - 1 ];
		    	logger.error("Retaining STMap id = " + stMap.getID());
		    	
	    		for (int i = 0; i < stMaps.length - 1; i++)
	    		{
		    		logger.error(i + ": Removing STMap id = " + stMaps[i].getID());

	    			ao.delete(stMaps[i]);
	    		}
	    	}
	    	
	    	// The setters only change the entity in memory; the save() call below writes all of
	    	// them to the table.
	    	stMap.setProjId(projId);
	    	stMap.setProjName(projName);
	    	stMap.setValid(true);
	    	stMap.setDateId(dateField);
	    	stMap.setNumberId(numField);
	    	stMap.setWarningLevel(warnLevel);
	    	stMap.setNotifyLevel(notify);
	    	stMap.setFrequency(frequency);
	    	stMap.setJql(jql);
	    	
	    	stMap.save();
	    }
	    
		return getRedirect("/plugins/servlet/configstmap");
	}
	
	private void setValues(STMap stMap) 
	{
		// projId always comes from the row. The other fields are copied only while the project
		// still exists; otherwise the form keeps its defaults for that project id.
		projId = stMap.getProjId();
    	Project project = projectManager.getProjectObj(projId);
    	if (project != null)
    	{
    		projName = project.getName();
			dateField = stMap.getDateId();
			numField = stMap.getNumberId();
			warnLevel = stMap.getWarningLevel();
			notify = stMap.getNotifyLevel();
			frequency = stMap.getFrequency();
			jql = stMap.getJql();
    	}
		
	}
}
