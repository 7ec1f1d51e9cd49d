/* Part of the host stand-in (stubs/): a page was saved as a new version. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends ConfluenceEvent {
    private final Page page;

    public PageUpdateEvent(Object source, Page page) {
        super(source);
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
