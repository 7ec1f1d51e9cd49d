/* Part of the host stand-in (stubs/): where a web item is shown: the space (and page) of the screen. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

public class WebInterfaceContext {
    private final Space space;
    private final Page page;

    public WebInterfaceContext(Space space, Page page) {
        this.space = space;
        this.page = page;
    }

    public Space getSpace() {
        return space;
    }

    public Page getPage() {
        return page;
    }
}
