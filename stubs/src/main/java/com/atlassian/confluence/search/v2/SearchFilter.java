/* Part of the host stand-in (stubs/): which pages a user may see in search results. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.Page;
import com.atlassian.user.User;

public abstract class SearchFilter {
    public abstract boolean accepts(Page page, User user);

    /** Pages both filters accept. */
    public SearchFilter and(SearchFilter other) {
        SearchFilter first = this;
        return new SearchFilter() {
            @Override
            public boolean accepts(Page page, User user) {
                return first.accepts(page, user) && other.accepts(page, user);
            }
        };
    }
}
