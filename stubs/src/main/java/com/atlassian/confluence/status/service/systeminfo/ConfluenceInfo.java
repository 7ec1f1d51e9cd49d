/* Part of the host stand-in (stubs/): the host's version and build number. */
package com.atlassian.confluence.status.service.systeminfo;

public class ConfluenceInfo {
    private final String version;
    private final String buildNumber;

    public ConfluenceInfo(String version, String buildNumber) {
        this.version = version;
        this.buildNumber = buildNumber;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }
}
