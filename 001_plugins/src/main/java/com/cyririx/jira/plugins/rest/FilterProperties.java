package com.cyririx.jira.plugins.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The charted filter in the heat map's body: its name, description, link and whether it has issues in
 * the period.
 */
@XmlRootElement
public class FilterProperties {

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private String filterUrl;

    @XmlElement
    private boolean hasIssuesInRange;

    private FilterProperties() {
    }

    public FilterProperties(String name, String description, String filterUrl, boolean hasIssuesInRange) {
        this.name = name;
        this.description = description;
        this.filterUrl = filterUrl;
        this.hasIssuesInRange = hasIssuesInRange;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getFilterUrl() {
        return filterUrl;
    }

    public boolean isHasIssuesInRange() {
        return hasIssuesInRange;
    }
}
