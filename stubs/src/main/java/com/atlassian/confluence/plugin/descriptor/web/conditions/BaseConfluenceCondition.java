/* Part of the host stand-in (stubs/): a web item's condition; the host asks shouldDisplay(context) before showing the item. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

public abstract class BaseConfluenceCondition {
    protected abstract boolean shouldDisplay(WebInterfaceContext context);

    /** The host's entry point. */
    public boolean display(WebInterfaceContext context) {
        return shouldDisplay(context);
    }
}
