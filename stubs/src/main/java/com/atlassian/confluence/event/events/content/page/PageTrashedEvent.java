/* Part of the host stand-in (stubs/): a page was moved to the trash. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

public class PageTrashedEvent extends ConfluenceEvent {
    private final Page page;

    public PageTrashedEvent(Object source, Page page) {
        super(source);
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
