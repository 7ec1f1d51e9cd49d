/* Part of the host stand-in (stubs/): the logged-in user, as the shared plug-in API tells it (handed to the plug-ins' templates). */
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class UserManager {
    /** The logged-in user's name, or null. */
    public String getRemoteUsername() {
        return AuthenticatedUserThreadLocal.getUsername();
    }
}
