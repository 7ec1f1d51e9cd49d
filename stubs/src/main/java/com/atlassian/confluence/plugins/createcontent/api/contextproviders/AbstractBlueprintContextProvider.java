/* Part of the host stand-in (stubs/): a blueprint's context provider; the host hands it the dialog's fields. */
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

public abstract class AbstractBlueprintContextProvider {
    protected abstract BlueprintContext updateBlueprintContext(BlueprintContext context);

    /** The host's entry point. */
    public BlueprintContext getBlueprintContext(BlueprintContext context) {
        return updateBlueprintContext(context);
    }
}
