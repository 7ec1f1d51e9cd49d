/* Part of the host stand-in (stubs/): the search of a next window is no longer known. */
package com.atlassian.confluence.search.v2;

public class SearchTokenExpiredException extends Exception {
}
