// Stand-in for UPM's PluginLicenseManager: the licence installed for the plug-in. The host's component is
// PluginLicenseManagerImpl (no licence installed); a test may hand in its own.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
