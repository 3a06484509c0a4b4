// Stand-in for the host's Option: one choice of a custom field configuration.
package com.atlassian.jira.issue.customfields.option;

public class Option {
    private final Long optionId;
    private final Long sequence;
    private final String value;

    public Option(Long optionId, Long sequence, String value) {
        this.optionId = optionId;
        this.sequence = sequence;
        this.value = value;
    }

    public Long getOptionId() {
        return optionId;
    }

    public Long getSequence() {
        return sequence;
    }

    public String getValue() {
        return value;
    }
}
