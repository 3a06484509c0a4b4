// Stand-in for the host's UPM licence store: no licence is installed for any plug-in.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManagerImpl implements PluginLicenseManager {
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
