/* Part of the host stand-in (stubs/): a plug-in's blueprint, as the content-blueprint manager knows it. */
package com.atlassian.confluence.plugins.createcontent.impl;

import com.atlassian.plugin.ModuleCompleteKey;

public class ContentBlueprint {
    private final ModuleCompleteKey key;

    public ContentBlueprint(ModuleCompleteKey key) {
        this.key = key;
    }

    public ModuleCompleteKey getModuleCompleteKey() {
        return key;
    }
}
