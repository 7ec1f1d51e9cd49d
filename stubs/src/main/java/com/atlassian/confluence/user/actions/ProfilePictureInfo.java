/* Part of the host stand-in (stubs/): where a user's profile picture is served. */
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
    private final String downloadPath;

    public ProfilePictureInfo(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getUriReference() {
        return downloadPath;
    }
}
