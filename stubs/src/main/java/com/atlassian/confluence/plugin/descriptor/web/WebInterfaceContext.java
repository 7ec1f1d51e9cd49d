/* Part of the host stand-in (stubs/): where a web item is shown: the space of the screen. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.spaces.Space;

public class WebInterfaceContext {
    private final Space space;

    public WebInterfaceContext(Space space) {
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
