package com.cyririx.jira.plugins.util;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A key and its value, e.g. a date type's key and label.
 */
@XmlRootElement
public class MapEntry {

    @XmlElement
    private String key;

    @XmlElement
    private String value;

    public MapEntry() {
    }

    public MapEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
