package com.cyririx.jira.plugins.ja.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Objects entity for one archive job. Created, completed, start and end dates are plain
 * strings, so this layer does no date validation or ordering.
 */
@Table("archive_request")
@Preload
public interface ArchiveRequest extends Entity{
  //access record created
  public void setCreated(String arg0);
  public String getCreated();
  
  //access record completed
  public void setCompleted(String arg0);
  public String getCompleted();
  
  //access username
  public void setUserName(String arg0);
  public String getUserName();
  
  //access sessionid
  public void setJSESSIONID(String arg0);
  public String getJSESSIONID();
    
  //access archive path
  public void setArchivePath(String arg0);
  public String getArchivePath();

  //access status
  public void setStatus(String arg0);
  public String getStatus();
  
  //access progress
  public void setProgress(Double arg0);
  public double getProgress();
  
  //access size
  public int getSize();
  public void setSize(int arg0);
  
  //access message
  public String getMessage();
  public void setMessage(String arg0);
  
  //access name
  public @StringLength(-1) void setName(String arg0);
  public String getName();
  
  //access selectMode
  public String getSelectMode();
  public void setSelectMode(String arg0);
  
  //access rbDeleteIssue
  public String getRbDeleteIssue();
  public void setRbDeleteIssue(String arg0);
  
  //access start date
  public void setStartDate(String arg0);
  public String getStartDate();
  
  //access end date
  public void setEndDate(String arg0);
  public String getEndDate();
  
  //access msProject
  public String getMsProject();
  public void setMsProject(String arg0);
  
  //access ms IssueType
  public String getMsIssueType();
  public void setMsIssueType(String arg0);
  
  //access ms IssueStatus
  public String getMsIssueStatus();
  public void setMsIssueStatus(String arg0);
  
  //access jql query
  public String getJql();
  public void setJql(String arg0);
     
  //access fileformat
  public boolean getOutputHtml();
  public void setOutputHtml(boolean arg0);
  public boolean getOutputPdf();
  public void setOutputPdf(boolean arg0);
}
