/* Part of the host stand-in (stubs/): a page was created from a blueprint. */
package com.atlassian.confluence.plugins.createcontent.api.events;

import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.ModuleCompleteKey;

import java.util.Map;

/**
 * Holds the created page, its blueprint key and the context map, returned as stored.
 */
public class BlueprintPageCreateEvent {
    private final Page page;
    private final ModuleCompleteKey blueprintKey;
    private final Map<String, Object> context;

    public BlueprintPageCreateEvent(Page page, ModuleCompleteKey blueprintKey, Map<String, Object> context) {
        this.page = page;
        this.blueprintKey = blueprintKey;
        this.context = context;
    }

    public Page getPage() {
        return page;
    }

    public ModuleCompleteKey getBlueprintKey() {
        return blueprintKey;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
