/*
 * Web condition that shows its fragment only for a project that has no StMaps row yet.
 * shouldDisplay reads the "project" entry from the render context and casts it to Project. It then
 * queries the entity by PROJ_ID. Any matching row hides the fragment, and so does a context
 * without a project.
 */
package com.cyririx.jira.plugins.condition;

import com.cyririx.jira.plugins.ao.STMap;
import com.cyririx.jira.plugins.helper.STHelper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class IsSTProjCondition implements Condition
{
	private final Logger logger = Logger.getLogger(IsSTProjCondition.class);
	private final ActiveObjects ao;
	private final STHelper helper;
	private final String ITEM_KEY = "selectedItemId";
	private final String ITEM_ID = "com.atlassian.jira.jira-projects-plugin:support-panel";
	
	public IsSTProjCondition(ActiveObjects ao)
	{
		this.ao = ao;
		helper = new STHelper();
	}
	
	@Override
	public void init(Map<String, String> map) throws PluginParseException 
	{
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> map) 
	{
		boolean shouldDisplay = true;

		Object projectObj = map.get("project");

		if (projectObj != null)
		{
			Project project = (Project)projectObj;
			
		    // The query has no VALID filter, so a row marked invalid still counts as an existing
		    // mapping and hides the fragment.
		    STMap[] stMaps = ao.find(STMap.class,
	                Query.select()
	                .where("PROJ_ID = ?", project.getId()));
		    // hide for projects that already have a mapping
		    if (stMaps.length > 0)
		    	shouldDisplay = false;
		}
		else
			shouldDisplay = false;
		
		return shouldDisplay;
	}

}
