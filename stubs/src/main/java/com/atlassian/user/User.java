/* Part of the host stand-in (stubs/): a user of the host. */
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
