/* Part of the host stand-in (stubs/): what a user may do with a space or a page. */
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, ADMINISTER
}
