/*
 * Looks up the PdfApi OSGi component through ComponentAccessor and returns it as Object, or null
 * when it cannot be had.
 */
package com.cyririx.jira.plugins.ja.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.midori.jira.plugin.pdfview.api.PdfApi;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class IssueArchiverHelper {
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.archive.utils.IssueArchiverHelper");

    /**
     * Private constructor: only the static lookup is meant to be called.
     */
    private IssueArchiverHelper(){
    }
    
    @Nullable
    public static Object getPdfApiComponent(){
        logger.debug("Getting PdfApi component from IssueArchiverHelper");
        try {
            PdfApi osGiComponentInstanceOfType = ComponentAccessor.getOSGiComponentInstanceOfType (PdfApi.class);
            logger.debug("PdfApi component is available: " + (osGiComponentInstanceOfType != null));
            return osGiComponentInstanceOfType;
        } catch(NoClassDefFoundError e) {
            logger.error("PdfApi component is not available: " + e.getMessage());
        }
        return null;
    }
}
