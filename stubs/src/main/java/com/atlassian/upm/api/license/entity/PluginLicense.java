// Stand-in for UPM's PluginLicense: an installed plug-in licence and its error, if any.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isEvaluation();
}
