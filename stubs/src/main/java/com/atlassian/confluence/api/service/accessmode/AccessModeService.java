/* Part of the host stand-in (stubs/): whether the site is in read-only mode (off unless switched on). */
package com.atlassian.confluence.api.service.accessmode;

public class AccessModeService {
    private volatile boolean readOnly;

    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }

    public void setReadOnlyAccessModeEnabled(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
