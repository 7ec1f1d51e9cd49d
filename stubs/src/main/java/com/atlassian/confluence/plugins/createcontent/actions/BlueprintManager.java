/* Part of the host stand-in (stubs/): the blueprints' index pages: created once per space and pinned in its sidebar. */
package com.atlassian.confluence.plugins.createcontent.actions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.extensions.BlueprintDescriptor;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.ModuleCompleteKey;

import standin.Blueprints;

public class BlueprintManager {
    /** The blueprint module of that key, or null when no loaded plug-in declares it. */
    public BlueprintDescriptor getBlueprintDescriptor(ModuleCompleteKey key) {
        return Blueprints.module(key) == null ? null : new BlueprintDescriptor(key);
    }

    public Page createAndPinIndexPage(BlueprintDescriptor blueprint, Space space) {
        return Blueprints.indexPage(blueprint.getBlueprintKey(), space);
    }

    public Page createAndPinIndexPage(ContentBlueprint blueprint, Space space) {
        return Blueprints.indexPage(blueprint.getModuleCompleteKey(), space);
    }
}
