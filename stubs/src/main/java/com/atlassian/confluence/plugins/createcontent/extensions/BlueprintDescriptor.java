/* Part of the host stand-in (stubs/): a plug-in's blueprint module, as the host's blueprint manager knows it. */
package com.atlassian.confluence.plugins.createcontent.extensions;

import com.atlassian.plugin.ModuleCompleteKey;

public class BlueprintDescriptor {
    private final ModuleCompleteKey key;

    public BlueprintDescriptor(ModuleCompleteKey key) {
        this.key = key;
    }

    public ModuleCompleteKey getBlueprintKey() {
        return key;
    }
}
