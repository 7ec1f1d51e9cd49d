/* Part of the host stand-in (stubs/): the user may not do this. */
package com.atlassian.confluence.rpc;

public class NotPermittedException extends Exception {
}
