/* Part of the host stand-in (stubs/): what is wrong with a stored licence. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
