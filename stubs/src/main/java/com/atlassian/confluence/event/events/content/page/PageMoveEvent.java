/* Part of the host stand-in (stubs/): a page was put under another parent. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

public class PageMoveEvent extends ConfluenceEvent {
    private final Page page;
    private final Page oldParentPage;
    private final Page newParentPage;

    public PageMoveEvent(Object source, Page page, Page oldParentPage, Page newParentPage) {
        super(source);
        this.page = page;
        this.oldParentPage = oldParentPage;
        this.newParentPage = newParentPage;
    }

    public Page getPage() {
        return page;
    }

    public Page getOldParentPage() {
        return oldParentPage;
    }

    public Page getNewParentPage() {
        return newParentPage;
    }
}
