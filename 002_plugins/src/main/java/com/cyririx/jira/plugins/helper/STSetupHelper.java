/*
 * Finds or creates the Jira objects a Support Tracker project depends on, then ties the schemes to
 * a given project. The objects are the issue type, four custom fields, a view screen with its
 * screen scheme and issue type screen scheme, and a field configuration with its scheme. Every
 * lookup scans all existing objects for an exact, case-sensitive name and creates a new object
 * only when nothing matches, so a later call reuses what an earlier one stored.
 * checkAndCreateCustomField assigns new fields only to its own parameters and returns just a
 * boolean, so callers must look the fields up again before passing them to
 * setSTIssueTypeScreenScheme or setSTFieldLayoutScheme. Those two methods read the fields' ids
 * whenever they have to build a screen or field configuration. While a field configuration is
 * being built, the four fields are unlocked and then locked again; validJQL stands apart and only
 * checks a query string.
 */
package com.cyririx.jira.plugins.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemBuilder;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayoutImpl;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItemImpl;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntity;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntityImpl;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItemImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntityImpl;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeImpl;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Helper class to setup certain object(s) required by this plugin
 */
public class STSetupHelper {

	private final Logger logger = Logger.getLogger(STSetupHelper.class);
	/**
	 * Supplies the name constants that every lookup below matches against and that new objects are
	 * given.
	 */
	private final STHelper helper = new STHelper();

	/**
	 * The Jira services are resolved once, when the instance is built, and are shared by all
	 * methods of the instance.
	 */
	private final ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
	private final CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
	private final FieldLayoutManager fieldLayoutManager = ComponentAccessor.getOSGiComponentInstanceOfType(FieldLayoutManager.class);
	private final JqlQueryParser jqlQueryParser = ComponentAccessor.getComponentOfType(JqlQueryParser.class);
	private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager = ComponentAccessor.getIssueTypeScreenSchemeManager();
	private final ManagedConfigurationItemService managedConfigurationItemService = ComponentAccessor.getOSGiComponentInstanceOfType(ManagedConfigurationItemService.class);

	/**
	 * Find the IssueType for Support Tracker
	 */
	public IssueType findSTIssueType() {
		IssueType stIssueType = null;
		// Linear scan over every issue type; the first one whose name equals the constant exactly
		// wins, and any later duplicates are ignored.
		Collection<IssueType> issueTypes = constantsManager.getAllIssueTypeObjects();
		for (IssueType issueType : issueTypes) {
			if (issueType.getName().equals(helper.SUPPORT_TRACKER)) {
				stIssueType = issueType;
				break;
			}
		}
		// When the type is missing it is created here and the new type is returned. A failed
		// insert is only logged, and null is returned.
		if (stIssueType == null) { // stIssueType doesnt exists
			logger.debug("no issue type for " + helper.SUPPORT_TRACKER + " found!!!!!");
			try {
				stIssueType = constantsManager.insertIssueType(helper.SUPPORT_TRACKER, 0l, null, 
						"A ticket to track the support allocated [for all "+helper.SUPPORT_TRACKER+" project(s)].", 1l);
			} catch (CreateException e) {
				logger.error("error creating "+helper.SUPPORT_TRACKER+" issue type!!!!! => " + e);
			}
		}
		return stIssueType;
	}

	/**
	 * Validate the customfields exist. If not create the custom fields(s)
	 * 
	 * @param projCF
	 * @param sCF
	 * @param eCF
	 * @param cCF
	 * @return true if one or more field(s) is created
	 */
	public boolean checkAndCreateCustomField(CustomField projCF, CustomField sCF, CustomField eCF, CustomField cCF, IssueType stIssueType) {
		// Set as soon as any argument is null, before creation is tried, so true means "something
		// was missing" rather than "something was created". For example, if sCF is null and
		// createCustomField throws, the error is only logged at debug level and the method still
		// returns true.
		boolean add = false;

		if (projCF == null) {
			add = true;
			try {
				// The new field goes only into the local parameter, so the caller never receives
				// it through this method.
				projCF = createCustomField(helper.LINKEDPROJECTS, 
						"All project(s) that are linked to this support tracking period", 
						"com.cyririx.jira.plugins.SupportTracker:multi-project", 
						"com.cyririx.jira.plugins.SupportTracker:multiprojsearcher", 
						stIssueType);
			} catch (GenericEntityException e) {
				logger.debug("Error creating field = " + helper.LINKEDPROJECTS + ". Error = " + e);
			}
		}

		if (sCF == null) {
			add = true;
			try {
				// Both date fields use the date picker type with the date range searcher; they
				// differ only in name and description.
				sCF = createCustomField(helper.CONTRACTSTARTDATE, 
						"The start of this support tracking period", 
						"com.atlassian.jira.plugin.system.customfieldtypes:datepicker", 
						"com.atlassian.jira.plugin.system.customfieldtypes:daterange", 
						stIssueType);
			} catch (GenericEntityException e) {
				logger.debug("Error creating field = " + helper.CONTRACTSTARTDATE + ". Error = " + e);
			}
		}

		if (eCF == null) {
			add = true;
			try {
				eCF = createCustomField(helper.CONTRACTENDDATE, 
						"The end of this support tracking period", 
						"com.atlassian.jira.plugin.system.customfieldtypes:datepicker", 
						"com.atlassian.jira.plugin.system.customfieldtypes:daterange", 
						stIssueType);
			} catch (GenericEntityException e) {
				logger.debug("Error creating field = " + helper.CONTRACTENDDATE + ". Error = " + e);
			}
		}

		if (cCF == null) {
			add = true;
			try {
				// The credits field is a float number field, searched with the exact number
				// searcher.
				cCF = createCustomField(helper.CREDITS, 
						"The total credits allowed within this support tracking period", 
						"com.atlassian.jira.plugin.system.customfieldtypes:float", 
						"com.atlassian.jira.plugin.system.customfieldtypes:exactnumber", 
						stIssueType);
			} catch (GenericEntityException e) {
				logger.debug("Error creating field = " + helper.CREDITS + ". Error = " + e);
			}
		}

		return add;
	}

	/**
	 * Set the Issue Type Screen scheme to the new project
	 * 
	 * @param projCF
	 * @param sCF
	 * @param eCF
	 * @param cCF
	 * @param project
	 */
	public IssueTypeScreenScheme setSTIssueTypeScreenScheme(CustomField projCF, CustomField sCF, CustomField eCF, CustomField cCF, Project project) {
		IssueTypeScreenScheme screenScheme = null;
		// An issue type screen scheme found here by name is reused as is: its screen, tab and
		// fields are not checked again.
		Collection<IssueTypeScreenScheme> screenSchemes = issueTypeScreenSchemeManager.getIssueTypeScreenSchemes();

		// find the issue type screen scheme
		for (IssueTypeScreenScheme issueTypeScreenScheme : screenSchemes) {
			if (issueTypeScreenScheme.getName().equals("Support Tracker Issue Type Screen Scheme")) {
				logger.debug("existing screen scheme found");
				screenScheme = issueTypeScreenScheme;
				break;
			}
		}

		// Only on this path are the screen, the screen scheme and the mapping between them
		// resolved, each reused if one of the same name already exists.
		if (screenScheme == null) {
			FieldScreenSchemeManager fieldScreenSchemeManager = ComponentAccessor.getComponentOfType(FieldScreenSchemeManager.class);
			FieldScreenManager fieldScreenManager = ComponentAccessor.getFieldScreenManager();

			// create a view screen to show the STfields
			FieldScreen stViewScreen = null;
			Collection<FieldScreen> allFieldScreens = fieldScreenManager.getFieldScreens();
			for (FieldScreen fieldScreen : allFieldScreens) {
				if (fieldScreen.getName().equals(helper.SUPPORT_TRACKER_VIEW_SCREEN)) {
					stViewScreen = fieldScreen;
					break;
				}
			}
			// A new screen gets a single tab holding summary and the four fields in a fixed order.
			// All four fields must be non-null at this point, because their ids are read.
			if (stViewScreen == null) {
				stViewScreen = new FieldScreenImpl(fieldScreenManager);
				stViewScreen.setName(helper.SUPPORT_TRACKER_VIEW_SCREEN);
				stViewScreen.setDescription("Default view screen for " + helper.SUPPORT_TRACKER + " Project");
				// The screen is stored before the tab is added to it.
				stViewScreen.store();
				// create a tab where the support tracker fields sit
				final FieldScreenTab stTab = stViewScreen.addTab(helper.SUPPORT_TRACKER);
				stTab.addFieldScreenLayoutItem("summary");
				stTab.addFieldScreenLayoutItem(projCF.getId()); 
				stTab.addFieldScreenLayoutItem(sCF.getId()); 
				stTab.addFieldScreenLayoutItem(eCF.getId()); 
				stTab.addFieldScreenLayoutItem(cCF.getId());
			}

			// find the scheme next
			FieldScreenScheme stScheme = null;
			Collection<FieldScreenScheme> allScreenScheme = fieldScreenSchemeManager.getFieldScreenSchemes();
			for (FieldScreenScheme fieldScreenScheme : allScreenScheme) {
				if (fieldScreenScheme.getName().equals("Support Tracker Screen Scheme")) {
					stScheme = fieldScreenScheme;
					break;
				}
			}
			// The screen scheme is created empty; the view screen is attached to it just below.
			if (stScheme == null) {
				// scheme doesnt exists
				stScheme = new FieldScreenSchemeImpl(fieldScreenSchemeManager);
				stScheme.setName("Support Tracker Screen Scheme");
				stScheme.setDescription("Screen Scheme for " + helper.SUPPORT_TRACKER + " Project");
				stScheme.store();
			}

			// map our custom screen
			boolean viewFound = false;
			// Stops adding a second item for the same screen when the scheme already holds it, for
			// instance when a scheme from an earlier run is reused.
			Collection<FieldScreenSchemeItem> fieldScreenSchemeItems = stScheme.getFieldScreenSchemeItems();
			for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenSchemeItems) {
				// An item counts as ours if it holds a screen equal to this one.
				if (stViewScreen.equals(fieldScreenSchemeItem.getFieldScreen())) { 
					viewFound = true;
					break;
				}
			}
			if (!viewFound) {
				// add ours to the scheme
				final FieldScreenSchemeItem stSchemeItem = new FieldScreenSchemeItemImpl(fieldScreenSchemeManager, fieldScreenManager);
				stSchemeItem.setFieldScreen(stViewScreen);
				stScheme.addFieldScreenSchemeItem(stSchemeItem);
			}

			// create the issue type screen scheme
			screenScheme = new IssueTypeScreenSchemeImpl(issueTypeScreenSchemeManager, null);
			screenScheme.setName("Support Tracker Issue Type Screen Scheme");
			screenScheme.setDescription("Issue Type Screen Scheme for " + helper.SUPPORT_TRACKER + " Project");
			screenScheme.store();

			// create screen scheme entity that maps the ST screen scheme
			IssueTypeScreenSchemeEntity stEntity = new IssueTypeScreenSchemeEntityImpl(issueTypeScreenSchemeManager, 
					(GenericValue)null, fieldScreenSchemeManager, constantsManager);
			stEntity.setFieldScreenScheme(stScheme);
			screenScheme.addEntity(stEntity);
		}
		if (screenScheme != null) {
			logger.debug("Screen scheme not null, to associate with project");
			// The project is associated with the scheme whether the scheme was found or newly
			// built on this call.
			issueTypeScreenSchemeManager.addSchemeAssociation(project, screenScheme);

		} else 
			logger.error(String.format("Failed to find the \"%s\" scheme. "
					+ "It is not set for the new project [%s]", "Support Tracker Issue Type Screen Scheme", project.getName()));

		return screenScheme;
	}

	/**
	 * Find the field layout scheme for the new project
	 */
	public FieldLayoutScheme findFieldLayoutScheme() {
		List<FieldLayoutScheme> allFieldLayoutSchemes = fieldLayoutManager.getFieldLayoutSchemes();
		FieldLayoutScheme fieldLayoutScheme = null;
		// Exact name match over all field configuration schemes; the first match is returned.
		for (FieldLayoutScheme scheme: allFieldLayoutSchemes) {
			if (scheme.getName().equals(helper.SUPPORT_TRACKER_FIELD_CONFIG_SCHEME)) {
				fieldLayoutScheme = scheme;
				break;
			}
		}
		if (fieldLayoutScheme == null) {
			logger.debug("fieldLayoutScheme is not found! to create new field configuration scheme");
			// Built without a backing entity and persisted by store(), so the next call finds it
			// by name.
			fieldLayoutScheme = new FieldLayoutSchemeImpl(fieldLayoutManager, null);
			fieldLayoutScheme.setName(helper.SUPPORT_TRACKER_FIELD_CONFIG_SCHEME);
			fieldLayoutScheme.setDescription("The field configuration scheme for "+helper.SUPPORT_TRACKER+" Projects.");
			fieldLayoutScheme.store();
		} else {
			logger.debug("fieldLayoutScheme found");
		}	
		return fieldLayoutScheme;
	}

	/**
	 * Set the new field configuration scheme to the new project
	 * 
	 * @param stIssueType
	 * @param projCF
	 * @param sCF
	 * @param eCF
	 * @param cCF
	 * @param project
	 */
	public FieldLayoutScheme setSTFieldLayoutScheme(IssueType stIssueType, CustomField projCF, CustomField sCF, CustomField eCF, CustomField cCF, Project project) {
		logger.debug("setSTFieldLayoutScheme for project " + project.getName());
		// findFieldLayoutScheme returns the found scheme or a newly stored one.
		final FieldLayoutScheme fieldLayoutScheme = findFieldLayoutScheme();
		if (fieldLayoutScheme != null) {
			logger.debug("entities size = " + fieldLayoutScheme.getEntities().size());
			// Resolved before the branch, so the Support Tracker field configuration exists even
			// when the scheme's entries are already correct.
			final FieldLayout fieldLayout = findFieldConfig(projCF, sCF, eCF, cCF);
			// An empty scheme gets a single default entry (null issue type) that points at the
			// Support Tracker field configuration.
			if (fieldLayoutScheme.getEntities().size() == 0) {
				// no entities, must be new scheme, add and configure it 
				final FieldLayoutSchemeEntity fieldLayoutSchemeEntity = new FieldLayoutSchemeEntityImpl(fieldLayoutManager, null, constantsManager);
				fieldLayoutSchemeEntity.setIssueTypeId(null);
				fieldLayoutSchemeEntity.setFieldLayoutId(fieldLayout.getId());
				fieldLayoutScheme.addEntity(fieldLayoutSchemeEntity);
				fieldLayoutScheme.store();
			} else {
				// Example: entries {default→5, Bug→7, ST→none} with a Support Tracker
				// configuration id of 9 become {default→9, Bug→7, ST→9}. The scheme is stored once
				// for each entry that changes.
				for (FieldLayoutSchemeEntity fieldLayoutSchemeEntity: fieldLayoutScheme.getEntities()) {
					IssueType issueType = fieldLayoutSchemeEntity.getIssueTypeObject();
					Long fieldLayoutId = fieldLayoutSchemeEntity.getFieldLayoutId();
					logger.debug(fieldLayoutId + " and issue type = " + issueType);
					// Entries for other issue types keep their own field configuration.
					if ((issueType != null) && !issueType.equals(stIssueType)) 
						continue;
					// now it must be the default entry or the ST issue type entry
					if ((fieldLayoutId == null) || !fieldLayoutId.equals(fieldLayout.getId())) {
						fieldLayoutSchemeEntity.setFieldLayoutId(fieldLayout.getId());
						fieldLayoutScheme.store();
					} 
				}
			}
			// Associated by id whether the entries were just changed or were already correct.
			fieldLayoutManager.addSchemeAssociation(project, fieldLayoutScheme.getId());
			logger.debug("associated field config scheme [" + fieldLayoutScheme.getName() + "] to project " + project.getName());
		} else {
			logger.error(String.format("Failed to find the \"%s\" scheme. ", helper.SUPPORT_TRACKER_FIELD_CONFIG_SCHEME));
		}
		return fieldLayoutScheme;
	}

	/**
	 * Find the field configuration
	 * 
	 * @param projCF
	 * @param sCF
	 * @param eCF
	 * @param cCF
	 */
	private FieldLayout findFieldConfig(CustomField projCF, CustomField sCF, CustomField eCF, CustomField cCF) {
		// An existing field configuration with this name is returned unchanged; its required flags
		// are not checked again.
		List<EditableFieldLayout> fieldLayoutList = fieldLayoutManager.getEditableFieldLayouts();
		EditableFieldLayout editableFieldLayout = null;
		for (EditableFieldLayout fieldLayout: fieldLayoutList) {
			if (fieldLayout.getName().equals(helper.SUPPORT_TRACKER_FIELD_CONFIG)) {
				editableFieldLayout = fieldLayout;
				break;
			}
		}
		if (editableFieldLayout == null) {
			// The fields are unlocked before the layout is built and locked again after it is
			// stored. If anything throws in between, nothing locks them again, because there is no
			// finally block.
			unlockCustomFields(projCF, sCF, eCF, cCF);
			//create field layout
			final List<FieldLayoutItem> defaultItems = fieldLayoutManager.getEditableDefaultFieldLayout().getFieldLayoutItems();
			final List<FieldLayoutItem> ourItems = new ArrayList<FieldLayoutItem>(defaultItems.size());
			for(final FieldLayoutItem item : defaultItems) {
				// An item counts as a Support Tracker item if its field id equals the id of any of
				// the four fields. Example: a default layout of summary, description and the four
				// fields yields six items, of which only the four are marked required.
				if (item.getOrderableField().getId().equals(projCF.getId()) || item.getOrderableField().getId().equals(sCF.getId()) || item.getOrderableField().getId().equals(eCF.getId()) || item.getOrderableField().getId().equals(cCF.getId())) {
					//STfields are set as required
					ourItems.add(new FieldLayoutItemImpl.Builder(item).setRequired(true).build());
					logger.debug("set to required field " + item.getOrderableField().getName());
				} else {
					ourItems.add(item);
				}
			}

			// A null entity marks a new layout. The stored copy returned on the next line replaces
			// it, and that copy's id is what setSTFieldLayoutScheme reads.
			editableFieldLayout = new EditableFieldLayoutImpl(null, ourItems);
			editableFieldLayout.setName(helper.SUPPORT_TRACKER_FIELD_CONFIG);
			editableFieldLayout.setDescription("The field configuration for "+helper.SUPPORT_TRACKER+" Projects.");
			editableFieldLayout = fieldLayoutManager.storeAndReturnEditableFieldLayout(editableFieldLayout);
			logger.debug("created field config");
			lockCustomFields(projCF, sCF, eCF, cCF);
		} 
		return editableFieldLayout;
	}

	/**
	 * Create custom field (ST specific customfield)
	 * 
	 * @param customFieldName
	 * @param description
	 * @param type
	 * @param searcherType
	 * @param issueType
	 * @throws GenericEntityException
	 */
	private CustomField createCustomField(String customFieldName, String description, String type, String searcherType, IssueType issueType) throws GenericEntityException {
		logger.debug("Create custom field with name = [" + customFieldName + "] and description = ["
				+ description + "] for field type = [" + type + "] and searcher type = [" + searcherType + "] with issue type = ["+issueType+"]");

		final CustomFieldSearcher searcher;
		CustomFieldType cfType = null;
		// A null or empty type key falls back to the plain text field type.
		if (StringUtils.isNotEmpty(type)) {
			cfType = customFieldManager.getCustomFieldType(type);
		} else { // just create a textfield
			cfType = customFieldManager.getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:textfield");
		}
		logger.debug("custom field type => " + cfType);

		// If the type key does not resolve, the error is logged and null is returned, so the
		// caller's field stays null without any exception.
		if (cfType != null) {
			// A given searcher key is looked up directly. Without one, the first searcher
			// registered for the type is used, or null if the type has none.
			if (StringUtils.isNotEmpty(searcherType)) {
				searcher = customFieldManager.getCustomFieldSearcher(searcherType);
			} else { // get first one
				final List<?> searchers = customFieldManager.getCustomFieldSearchers(cfType);
				searcher = (searchers != null && !searchers.isEmpty() ? (CustomFieldSearcher) searchers.get(0) : null);
			}
		} else {
			logger.error("Error creating custom field = "+customFieldName);
			return null;
		}
		//issue types for the new custom field (in this case ST)
		List<IssueType> issueTypeList = Lists.newArrayList();
		if (issueType != null)
			issueTypeList = Lists.newArrayList(issueType);

		// The field is always created in the global context, so it applies to all projects.
		return customFieldManager.createCustomField(customFieldName,
				description,
				cfType,
				searcher,
				Lists.<JiraContextNode>newArrayList(GlobalIssueContext.getInstance()),
				issueTypeList);
	}

	/**
	 * Unlock ST fields. When locked they are not editable.
	 * 
	 * @param cf
	 */
	private void unlockCustomFields(final CustomField... cf) {
		logger.debug("Unlock field => " + cf);
		for (CustomField customField : cf) {
			// Only fields that currently have a managed configuration item are changed; any other
			// field is skipped.
			final ManagedConfigurationItem cfItem = managedConfigurationItemService.getManagedCustomField(customField);
			if (cfItem != null) {
				managedConfigurationItemService.removeManagedConfigurationItem(cfItem);
			}
		}
	}

	/**
	 * Lock ST fields so that it cant be modifed/changed
	 * 
	 * @param cf
	 */
	private void lockCustomField(final CustomField cf) {
		logger.debug("Lock fields => " + cf);
		// The field is locked only if the service returns an item for it; otherwise it is left as
		// it is.
		ManagedConfigurationItem cfItem = managedConfigurationItemService.getManagedCustomField(cf);
		if (cfItem != null) {
			final ManagedConfigurationItemBuilder cfEdit = cfItem.newBuilder();
			// The item is rebuilt from its current state as locked and managed, with the Support
			// Tracker name as its source, then written back through the service.
			cfItem = cfEdit.setConfigurationItemAccessLevel(ConfigurationItemAccessLevel.LOCKED)
					.setManaged(true)
					.setSource(helper.SUPPORT_TRACKER)
					.build();
			managedConfigurationItemService.updateManagedConfigurationItem(cfItem);
		}
	}

	private void lockCustomFields(final CustomField... cf) {
		logger.debug("Lock fields => " + cf);
		// Locks each field in the order given, one at a time, through lockCustomField.
		for (CustomField customField : cf) {
			lockCustomField(customField);
		}
	}

	/**
	 * Validate if jqlExpression provided is a valid JQL expression
	 * 
	 * @param jiraJqlExpression
	 * @return true if it is a valid JQL expression
	 */
	public boolean validJQL(String jiraJqlExpression) {
		logger.debug("check jiraJqlExpression = " + jiraJqlExpression);
		boolean pass = false;
		try {
			// throws an error if the expression is invalid
			jqlQueryParser.parseQuery(jiraJqlExpression);
			// Reached only if parseQuery returns normally; a JqlParseException skips it and leaves
			// the result false. Any other exception is not caught here and reaches the caller.
			pass = true;
		} catch (JqlParseException ex) {
			logger.debug("invalid jql = " + jiraJqlExpression);
		}
		return pass;
	}

}
