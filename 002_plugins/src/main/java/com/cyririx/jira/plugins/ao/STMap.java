/*
 * Active Objects entity stored in the StMaps table that ties one Jira project to its check
 * settings. Those settings are a validity flag, a date field id, a number field id, a warning
 * level, a notify level, a check frequency and a JQL filter.
 */
package com.cyririx.jira.plugins.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table ("StMaps")
public interface STMap extends Entity
{
	// This getter is the PROJ_ID column that the condition and the config action query by. The
	// schema marks it non-null and unique.
	@NotNull
    @Unique
    public long getProjId();
    public void setProjId(long id);

    public String getProjName();
    public void setProjName(String name);

    public boolean getValid();
    public void setValid(boolean valid);
    
    public String getDateId();
    public void setDateId(String id);
    
    public String getNumberId();
    public void setNumberId(String id);
    
    public double getWarningLevel();
    public void setWarningLevel(double warningLevel);
    
    public String getFrequency();
    public void setFrequency(String frequency);
    
    public int getNotifyLevel();
    public void setNotifyLevel(int notifyLevel);
    
    public String getJql();
    public void setJql(String jql);
}
