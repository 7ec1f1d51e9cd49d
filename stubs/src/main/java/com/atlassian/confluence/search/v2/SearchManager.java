/* Part of the host stand-in (stubs/): the host's search, run over the current pages held: the query's conditions, the filter
 * (none given: the logged-in user's space and page permissions), the order, then the window (a negative offset starts at 0). */
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.searchfilter.ContentPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.searchfilter.SpacePermissionsSearchFilter;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import standin.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans every current page, keeps those the query matches, drops those the given filter (or else
 * the logged-in user's space and content permissions) rejects, sorts them, and returns one window,
 * with a next-window search while more pages remain.
 */
public class SearchManager {
    public enum EntityVersionPolicy {
        INDEXED_VERSION, LATEST_VERSION
    }

    public SearchResults search(ContentSearch search) throws InvalidSearchException {
        List<Page> found = new ArrayList<>();
        for (Page page : Host.current().service(PageManager.class).getCurrentPages()) {
            if (search.getQuery().matches(page)) {
                found.add(page);
            }
        }
        int unfiltered = found.size();
        SearchFilter filter = search.getFilter() != null ? search.getFilter()
                : SpacePermissionsSearchFilter.getInstance().and(ContentPermissionsSearchFilter.getInstance());
        found.removeIf(page -> !filter.accepts(page, AuthenticatedUserThreadLocal.get()));
        if (search.getSort() != null) {
            found.sort(search.getSort().comparator());
        }
        int start = Math.min(Math.max(search.getStartOffset(), 0), found.size());
        int end = Math.min(start + search.getLimit(), found.size());
        List<SearchResult> results = new ArrayList<>();
        for (Page page : found.subList(start, end)) {
            results.add(new SearchResult(page.getId(), page.getSpaceKey()));
        }
        SearchWithToken next = end < found.size()
                ? new SearchWithToken(new ContentSearch(search.getQuery(), search.getSort(), search.getFilter(), end, search.getLimit())) : null;
        return new SearchResults(results, unfiltered, next);
    }

    public SearchResults search(SearchWithToken search) throws SearchTokenExpiredException, InvalidSearchException {
        return search(search.getSearch());
    }

    /** The pages of the results, in their order (none for no results). */
    public List<Searchable> convertToEntities(SearchResults results, EntityVersionPolicy policy) {
        List<Searchable> entities = new ArrayList<>();
        if (results != null) {
            for (SearchResult result : results) {
                entities.add(Host.current().service(PageManager.class).getPage(result.getId()));
            }
        }
        return entities;
    }
}
