/*
 * Decides whether a user holds a qualifying role from a semicolon-separated list of
 * ProjectKey-RoleId entries, checking the user's roles in each listed project.
 */
package com.cyririx.jira.plugins.ja.utils;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class PermissionUtils {
  
  private PermissionUtils(){
    
  }
  
  public static boolean hasProjectRole(ProjectManager projectManager, 
                                 ProjectRoleManager projectRoleManager, 
                                 String roles, ApplicationUser user) {
    
    if (StringUtils.isBlank(roles)) return false;
    // Drops the last character, so the list is expected to end with a trailing ';'; e.g.
    // "ABC-10000;XYZ-All;" becomes "ABC-10000;XYZ-All".
    roles = roles.substring(0, roles.length()-1);
    boolean hasRole = false;
    
    //separate roles into <ProjectKey>-<RoleID> and separate by semicolon (;)
    String[] roleArray = roles.split(";");
    for (String thisRole: roleArray){
      String[] thisRoleArray = thisRole.split("-");
      Project thisProject = projectManager.getProjectByCurrentKey(thisRoleArray[0]);
      // Unknown project keys are skipped instead of failing the whole check.
      if (thisProject == null) continue;
      Collection<ProjectRole> projectRoles = projectRoleManager.getProjectRoles(user, thisProject);
      for (ProjectRole thisProjectRole: projectRoles){
        //if All is specified, then any role passes
        if (thisRoleArray[1].equalsIgnoreCase("All")){
          hasRole = true;
          break;
        } 

      
        //otherwise we need to match on the role id
        if (thisProjectRole.getId().toString().equalsIgnoreCase(thisRoleArray[1])){
          hasRole = true;
          break;
        }
      }
    }
    
    // True if any entry matched; a later entry cannot undo an earlier match.
    return hasRole;
  }

}
