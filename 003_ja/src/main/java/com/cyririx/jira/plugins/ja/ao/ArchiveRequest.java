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
  public void setCreated(String created);
  public String getCreated();
  
  //access record completed
  public void setCompleted(String completed);
  public String getCompleted();
  
  //access username
  public void setUserName(String userName);
  public String getUserName();
  
  //access sessionid
  public void setJSESSIONID(String jsessionId);
  public String getJSESSIONID();
    
  //access archive path
  public void setArchivePath(String archivePath);
  public String getArchivePath();

  //access status
  public void setStatus(String status);
  public String getStatus();
  
  //access progress
  public void setProgress(Double progress);
  public double getProgress();
  
  //access size
  public int getSize();
  public void setSize(int size);
  
  //access message
  public String getMessage();
  public void setMessage(String message);
  
  //access name
  public @StringLength(-1) void setName(String name);
  public String getName();
  
  //access selectMode
  public String getSelectMode();
  public void setSelectMode(String selectMode);
  
  //access rbDeleteIssue
  public String getRbDeleteIssue();
  public void setRbDeleteIssue(String rbDeleteIssue);
  
  //access start date
  public void setStartDate(String startDate);
  public String getStartDate();
  
  //access end date
  public void setEndDate(String endDate);
  public String getEndDate();
  
  //access msProject
  public String getMsProject();
  public void setMsProject(String msProject);
  
  //access ms IssueType
  public String getMsIssueType();
  public void setMsIssueType(String msIssueType);
  
  //access ms IssueStatus
  public String getMsIssueStatus();
  public void setMsIssueStatus(String msIssueStatus);
  
  //access jql query
  public String getJql();
  public void setJql(String jql);
     
  //access fileformat
  public boolean getOutputHtml();
  public void setOutputHtml(boolean outputHtml);
  public boolean getOutputPdf();
  public void setOutputPdf(boolean outputPdf);
}
