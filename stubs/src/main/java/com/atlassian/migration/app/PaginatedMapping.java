/* Part of the host stand-in (stubs/): an id mapping (server id -> cloud id), page by page: next() moves to the next page. */
package com.atlassian.migration.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaginatedMapping {
    private final List<Map.Entry<String, String>> entries;
    private final int pageSize;
    private int start = -1;

    public PaginatedMapping(Map<String, String> mapping, int pageSize) {
        this.entries = new ArrayList<>(mapping.entrySet());
        this.pageSize = Math.max(pageSize, 1);
    }

    public boolean next() {
        start = start < 0 ? 0 : start + pageSize;
        return start < entries.size();
    }

    public Map<String, String> getMapping() {
        Map<String, String> page = new LinkedHashMap<>();
        entries.subList(start, Math.min(start + pageSize, entries.size())).forEach(e -> page.put(e.getKey(), e.getValue()));
        return page;
    }
}
