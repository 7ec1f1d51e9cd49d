/* Part of the host stand-in (stubs/): the host's version. */
package com.atlassian.confluence.status.service.systeminfo;

public class ConfluenceInfo {
    private final String version;

    public ConfluenceInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
