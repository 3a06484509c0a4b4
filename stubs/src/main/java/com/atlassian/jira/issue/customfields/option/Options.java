// Stand-in for the host's Options: the options of a field configuration, in order.
package com.atlassian.jira.issue.customfields.option;

import java.util.ArrayList;

public class Options extends ArrayList<Option> {
    public Option getOptionById(Long optionId) {
        return stream().filter(o -> o.getOptionId().equals(optionId)).findFirst().orElse(null);
    }
}
