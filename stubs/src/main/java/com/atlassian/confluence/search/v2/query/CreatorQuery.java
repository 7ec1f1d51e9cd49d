/* Part of the host stand-in (stubs/): pages created by the user of that name. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchQuery;

public class CreatorQuery implements SearchQuery {
    private final String creator;

    public CreatorQuery(String creator) {
        this.creator = creator;
    }

    @Override
    public boolean matches(Page page) {
        return creator.equalsIgnoreCase(page.getCreatorName());
    }
}
