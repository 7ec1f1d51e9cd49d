/* Part of the host stand-in (stubs/): a condition of a search, tested on each page the host holds. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.Page;

public interface SearchQuery {
    boolean matches(Page page);
}
