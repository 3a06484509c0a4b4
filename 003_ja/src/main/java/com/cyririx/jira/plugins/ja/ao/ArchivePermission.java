/*
 * Active Objects entity for the preloaded archive_permission table. It stores public, project and
 * group permission strings for one archive request. The request link is a plain int id column, not
 * an entity reference, so callers must keep it matching.
 */
package com.cyririx.jira.plugins.ja.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("archive_permission")
@Preload
public interface ArchivePermission extends Entity{
  //link with ArchiveRequest
  public int getArchiveRequestID();
  public void setArchiveRequestID(int archiveRequestId);
  
  //accessors for permissions: public, project and group
  public String getPublicPermission();
  public void setPublicPermission(String publicPermission);
  public String getProjectPermission();
  public void setProjectPermission(String projectPermission);
  public String getGroupPermission();
  public void setGroupPermission(String groupPermission);
}
