/* Part of the host stand-in (stubs/): the user logged in on this thread (the runner's `login NAME`). */
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    @Deprecated
    public static ConfluenceUser getUser() {
        return USER.get();
    }

    public static String getUsername() {
        ConfluenceUser user = USER.get();
        return user == null ? null : user.getName();
    }

    public static boolean isAnonymousUser() {
        return USER.get() == null;
    }

    /** Logs the user in on this thread; null logs out. */
    public static void set(ConfluenceUser user) {
        USER.set(user);
    }
}
