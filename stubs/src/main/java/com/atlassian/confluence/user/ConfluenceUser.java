/* Part of the host stand-in (stubs/): a user as the host holds it (CWD_USER and USER_MAPPING rows). */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class ConfluenceUser implements User {
    private final String key;
    private final String name;
    private final String fullName;
    private final String email;

    public ConfluenceUser(String key, String name, String fullName, String email) {
        this.key = key;
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    /** The user key (USER_MAPPING.USER_KEY), which content rows name as creator. */
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ConfluenceUser && ((ConfluenceUser) other).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
