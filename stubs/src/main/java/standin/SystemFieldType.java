// Not the real host: the stand-in host's own (system) custom field types, known by key and name.
package standin;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class SystemFieldType implements CustomFieldType<Object, Object> {
    public static final String PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";
    public static final String DATE_PICKER = PREFIX + "datepicker";
    public static final String DATE_TIME = PREFIX + "datetime";
    public static final String NUMBER = PREFIX + "float";
    public static final String TEXT = PREFIX + "textfield";

    private final String key;
    private final String name;

    public SystemFieldType(String key, String name) {
        this.key = key;
        this.name = name;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }
}
