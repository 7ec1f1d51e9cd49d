/* Part of the host stand-in (stubs/): pages that match every one of the queries. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Set;

public class BooleanQuery implements SearchQuery {
    private final Set<SearchQuery> must;

    private BooleanQuery(Set<SearchQuery> must) {
        this.must = must;
    }

    public static SearchQuery composeAndQuery(Set<SearchQuery> queries) {
        return new BooleanQuery(queries);
    }

    @Override
    public boolean matches(Page page) {
        return must.stream().allMatch(query -> query.matches(page));
    }
}
