/* Part of the host stand-in (stubs/): the user store, read from the host's user tables. */
package com.atlassian.user;

import com.atlassian.confluence.user.UserAccessor;

public class UserManager {
    private final UserAccessor userAccessor;

    public UserManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /** The user of that name, or null. */
    public User getUser(String username) throws EntityException {
        return userAccessor.getUserByName(username);
    }
}
