/* Part of the host stand-in (stubs/): a search that cannot run. */
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {
}
