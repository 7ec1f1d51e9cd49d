/* Part of the host stand-in (stubs/): a failure of the user store. */
package com.atlassian.user;

public class EntityException extends Exception {
}
