/* Part of the host stand-in (stubs/): a search of pages: query, order, who may see (none: the user's permissions) and the window. */
package com.atlassian.confluence.search.v2;

public class ContentSearch {
    private final SearchQuery query;
    private final SearchSort sort;
    private final SearchFilter filter;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        this(query, sort, null, startOffset, limit);
    }

    public ContentSearch(SearchQuery query, SearchSort sort, SearchFilter filter, int startOffset, int limit) {
        this.query = query;
        this.sort = sort;
        this.filter = filter;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public SearchQuery getQuery() {
        return query;
    }

    public SearchSort getSort() {
        return sort;
    }

    public SearchFilter getFilter() {
        return filter;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getLimit() {
        return limit;
    }
}
