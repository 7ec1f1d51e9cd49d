/* Part of the host stand-in (stubs/): one page found. */
package com.atlassian.confluence.search.v2;

public class SearchResult {
    private final long id;
    private final String spaceKey;

    public SearchResult(long id, String spaceKey) {
        this.id = id;
        this.spaceKey = spaceKey;
    }

    public long getId() {
        return id;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
