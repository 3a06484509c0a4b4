/*
 * Active Objects entity for the preloaded archive_info table. It holds a request id and error and
 * message text, and the -1 string length marks both text columns as unlimited.
 */
package com.cyririx.jira.plugins.ja.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("archive_info")
@Preload
public interface ArchiveInfo extends Entity{
  //access ID
  public int getRequestID();
  public void setRequestID(int requestId);

  //access error message
  public @StringLength(-1) String getErrors();
  public @StringLength(-1) void setErrors(String errors);

  //access message
  public @StringLength(-1) String getMessage();
  public @StringLength(-1) void setMessage(String message);
}
