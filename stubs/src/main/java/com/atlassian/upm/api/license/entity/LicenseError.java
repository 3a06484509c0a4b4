// Stand-in for UPM's LicenseError: why a licence is not valid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
