/* Part of the host stand-in (stubs/): pages whose modification (or creation) date is within the range. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Date;

public class DateRangeQuery implements SearchQuery {
    public enum DateRangeQueryType {
        MODIFIED, CREATED
    }

    private final Date from;
    private final Date to;
    private final boolean includeFrom;
    private final boolean includeTo;
    private final DateRangeQueryType type;

    public DateRangeQuery(Date from, Date to, boolean includeFrom, boolean includeTo, DateRangeQueryType type) {
        this.from = from;
        this.to = to;
        this.includeFrom = includeFrom;
        this.includeTo = includeTo;
        this.type = type;
    }

    /**
     * Each page is tested in memory here, whereas Confluence runs this query against its search
     * index.
     */
    @Override
    public boolean matches(Page page) {
        Date date = type == DateRangeQueryType.CREATED ? page.getCreationDate() : page.getLastModificationDate();
        int afterFrom = date.compareTo(from);
        int beforeTo = to.compareTo(date);
        return (includeFrom ? afterFrom >= 0 : afterFrom > 0) && (includeTo ? beforeTo >= 0 : beforeTo > 0);
    }
}
