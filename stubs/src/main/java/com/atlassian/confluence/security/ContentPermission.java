/* Part of the host stand-in (stubs/): one user or group named by a page restriction (its type, View or Edit, is given to the
 * manager with it). No groups are held here, so a group restriction lets no user in. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public class ContentPermission {
    private final ConfluenceUser user;
    private final String groupName;

    private ContentPermission(ConfluenceUser user, String groupName) {
        this.user = user;
        this.groupName = groupName;
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(user, null);
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(null, groupName);
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public String getGroupName() {
        return groupName;
    }
}
