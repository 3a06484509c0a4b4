package com.cyririx.jira.plugins.ja.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads and stores the archive home directory in global plugin settings. The default, an archives
 * folder under the Jira home path ending in a separator, is computed once when the class loads.
 */
@Component
public class SettingsUtils {
  private static final Logger logger = Logger.getLogger("com.akeles.plugins.archive.utils.SettingsUtils");
  
  //setup the default archive data home
  private static final String defaultArchiveHome = 
    ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath() + File.separator 
    + "archives" + File.separator;

  //setup the key to the archive home
  private static final String ARCHIVE_HOME_SETTING_KEY 
      = "com.akeles.plugins.archive.ArchiveManager.ArchiveHome";
  
  //message returned after a successful change
  public static final String SUCCESS_MESSAGE = "Successfully changed archive home directory!";
  
  @ComponentImport
  private final PluginSettingsFactory pluginSettingsFactory;

  @Inject
  @Autowired
  public SettingsUtils(PluginSettingsFactory pluginSettingsFactory) {
    this.pluginSettingsFactory = pluginSettingsFactory;
  }
  
  /**
   * Returns the stored archive home only while it exists and is a readable, writable directory.
   * Any failed check falls back to the default rather than reporting an error.
   */
  public String getArchiveHomeDirFromSettings() {    
    //initialize settings
    final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

    //load the setting
    String archiveHome = (String) settings.get(ARCHIVE_HOME_SETTING_KEY);   
    logger.debug("Archive Home in Settings = [" + archiveHome + "]");
    
    //if none, return the default
    if (StringUtils.isEmpty(archiveHome)) {
      logger.debug("Could not find appropriate setting for archive home. Returning to default");
      return defaultArchiveHome;
    }
    
    //if the directory does not exist, return the default
    if (!Files.exists(Paths.get(archiveHome))){
      logger.debug("File path for archive home does not exist. Returning to default");
      return defaultArchiveHome;
    }
    
    //if it is not a directory, return the default
    if (!Files.isDirectory(Paths.get(archiveHome))){
      logger.debug("File path for archive home is not a directory. Returning to default");
      return defaultArchiveHome;
    }
    
    //if it is not both readable and writable, return the default
    if (!Files.isWritable(Paths.get(archiveHome)) || !Files.isReadable(Paths.get(archiveHome))){
      logger.debug("File path for archive home is not writable or readable. Returning to default");
      return defaultArchiveHome;
    }
    
    //if we reach this point, all is well, return the archive home
    return archiveHome;
  }
  
  /**
   * Runs the same checks as the getter and returns a message for display. Only SUCCESS_MESSAGE
   * means the setting was saved; every other result leaves it unchanged.
   */
  public String setArchiveHomeDir(String newPath) {
    //return error if the path is empty
    if (StringUtils.isEmpty(newPath)) {
      logger.debug("Provided home directory is empty. No changes made");
      return "Provided home directory is empty.";
    }
    
    //if the directory does not exist, return an error
    if (!Files.exists(Paths.get(newPath))){
      logger.debug("Provided home directory does not exist. No changes made");
      return "Provided home directory does not exist.";
    }
    
    //if it is not a directory, return an error
    if (!Files.isDirectory(Paths.get(newPath))){
      logger.debug("Provided home directory is not a directory. No changes made");
      return "Provided home directory is not a directory.";
    }
    
    //if it is not both readable and writable, return an error
    if (!Files.isWritable(Paths.get(newPath)) || !Files.isReadable(Paths.get(newPath))){
      logger.debug("Provided home directory is not writable or readable. No changes made");
      return "Provided home directory is not writable or readable.";
    }
    
    //make sure the newPath ends with a file separator
    if (!newPath.endsWith(File.separator)){
      // Writers build file names as homeDirectory + key, e.g. "/data/archives/" + "ABC-1" +
      // ".html". Without the separator, files would land beside the directory with a merged name.
      newPath += File.separator;
    }

    //initialize settings
    final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    settings.put(ARCHIVE_HOME_SETTING_KEY, newPath);
    
    return SUCCESS_MESSAGE;
  }
}
