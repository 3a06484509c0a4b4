/*
 * Decides whether the plugin may run by checking its UPM plugin license. Instances whose canonical
 * base URL contains a fixed marker substring always count as licensed, and the license is not
 * checked for them.
 */
package com.cyririx.jira.plugins.util;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.apache.log4j.Logger;

public class PluginValidation {
    private final Logger logger = Logger.getLogger(PluginValidation.class);
    private final ApplicationProperties applicationProperties;
    private final PluginLicenseManager licenseManager;

    public PluginValidation(ApplicationProperties applicationProperties, PluginLicenseManager licenseManager) {
        this.applicationProperties = applicationProperties;
        this.licenseManager = licenseManager;
    }

    public boolean isLicensed() {
        // Starts as true, so only the two failure branches below can turn it false.
        boolean licensed = true;
        String baseURL = applicationProperties.getBaseUrl(UrlMode.CANONICAL);

        logger.debug("base url = " + baseURL);

        if (baseURL.contains("samplevendor")) //skip licensing check for the vendor's own instances
            logger.debug("No license required for samplevendor");
        else {
            // The result is unlicensed when there is no license at all, or when a license exists
            // but UPM reports an error for it.
            if (licenseManager.getLicense().isDefined()) {
                PluginLicense pluginLicense = licenseManager.getLicense().get();
                if (pluginLicense.getError().isDefined()) {
                    licensed = false;
                }
            } else {
                licensed = false;
            }
        }

        return licensed;
    }
}
