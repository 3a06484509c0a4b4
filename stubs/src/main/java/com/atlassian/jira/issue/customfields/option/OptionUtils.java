// Stand-in for the host's OptionUtils: parsing of option ids.
package com.atlassian.jira.issue.customfields.option;

public final class OptionUtils {
    private OptionUtils() {
    }

    /** The number, or null when the text is not one. */
    public static Long safeParseLong(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
