/* Part of the host stand-in (stubs/): the blueprints the plug-ins declare. */
package com.atlassian.confluence.plugins.createcontent;

import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.plugin.ModuleCompleteKey;

import standin.Blueprints;

public class ContentBlueprintManager {
    /** The blueprint of that key, or null when no loaded plug-in declares it. */
    public ContentBlueprint getPluginBlueprint(ModuleCompleteKey key) {
        return Blueprints.module(key) == null ? null : new ContentBlueprint(key);
    }
}
