/* Part of the host stand-in (stubs/): pages of the space of that key. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchQuery;

public class InSpaceQuery implements SearchQuery {
    private final String spaceKey;

    public InSpaceQuery(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    @Override
    public boolean matches(Page page) {
        return spaceKey.equals(page.getSpaceKey());
    }
}
