/* Part of the host stand-in (stubs/): the page (or other content) being rendered. */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

public class PageContext {
    private final ContentEntityObject entity;

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public String getPageTitle() {
        return entity.getTitle();
    }

    public String getSpaceKey() {
        return entity instanceof Page ? ((Page) entity).getSpaceKey() : null;
    }
}
