// Stand-in for the host's I18nBean: texts from the i18n.properties files on the classpath; the key itself when none.
package com.atlassian.jira.web.bean;

import com.atlassian.jira.user.ApplicationUser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class I18nBean {
    private static Properties texts;

    public I18nBean(ApplicationUser user) {
    }

    public String getText(String key) {
        return texts().getProperty(key, key);
    }

    private static synchronized Properties texts() {
        if (texts == null) {
            texts = new Properties();
            try {
                Enumeration<URL> files = I18nBean.class.getClassLoader().getResources("i18n.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        texts.load(in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return texts;
    }
}
