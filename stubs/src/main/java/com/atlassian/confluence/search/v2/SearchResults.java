/* Part of the host stand-in (stubs/): one window of results, the count of all matches before permissions, and the next window. */
package com.atlassian.confluence.search.v2;

import java.util.Iterator;
import java.util.List;

public class SearchResults implements Iterable<SearchResult> {
    private final List<SearchResult> results;
    private final int unfilteredResultsCount;
    private final SearchWithToken nextPageSearch;

    public SearchResults(List<SearchResult> results, int unfilteredResultsCount, SearchWithToken nextPageSearch) {
        this.results = results;
        this.unfilteredResultsCount = unfilteredResultsCount;
        this.nextPageSearch = nextPageSearch;
    }

    public int size() {
        return results.size();
    }

    public List<SearchResult> getAll() {
        return results;
    }

    @Override
    public Iterator<SearchResult> iterator() {
        return results.iterator();
    }

    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }

    /** The search of the next window, or null after the last one. */
    public SearchWithToken getNextPageSearch() {
        return nextPageSearch;
    }
}
