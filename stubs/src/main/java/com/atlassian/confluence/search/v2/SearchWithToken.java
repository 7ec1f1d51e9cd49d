/* Part of the host stand-in (stubs/): the search of the next window of results. */
package com.atlassian.confluence.search.v2;

public class SearchWithToken {
    private final ContentSearch search;

    public SearchWithToken(ContentSearch search) {
        this.search = search;
    }

    public ContentSearch getSearch() {
        return search;
    }
}
