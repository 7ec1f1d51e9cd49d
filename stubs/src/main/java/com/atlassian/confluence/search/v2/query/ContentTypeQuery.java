/* Part of the host stand-in (stubs/): content of one kind; the search runs over pages. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

public class ContentTypeQuery implements SearchQuery {
    private final ContentTypeEnum contentType;

    public ContentTypeQuery(ContentTypeEnum contentType) {
        this.contentType = contentType;
    }

    @Override
    public boolean matches(Page page) {
        return contentType == ContentTypeEnum.PAGE;
    }
}
