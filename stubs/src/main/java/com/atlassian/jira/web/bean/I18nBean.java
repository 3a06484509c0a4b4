// Stand-in for the host's I18nBean: no part ships translations, so each text is its key.
package com.atlassian.jira.web.bean;

import com.atlassian.jira.user.ApplicationUser;

public class I18nBean {
    public I18nBean(ApplicationUser user) {
    }

    public String getText(String key) {
        return key;
    }
}
