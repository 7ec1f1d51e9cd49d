/* Part of the host stand-in (stubs/): one user or group named by a page restriction (type View or Edit). No groups are held
 * here, so a group restriction lets no user in. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public class ContentPermission {
    private final String type;
    private final ConfluenceUser user;
    private final String groupName;

    private ContentPermission(String type, ConfluenceUser user, String groupName) {
        this.type = type;
        this.user = user;
        this.groupName = groupName;
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(type, user, null);
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(type, null, groupName);
    }

    public String getType() {
        return type;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public String getGroupName() {
        return groupName;
    }
}
