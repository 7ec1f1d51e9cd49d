package fr.lanrotec.confluence.plugins.discussion.providers;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

public class IndexPageContextProvider extends AbstractBlueprintContextProvider {


    /**
     * Called when {@link #getBlueprintContext(RequestParameters)} has finished
     * setting up the
     * {@link BlueprintContext} with its default parameters. Allows subclasses to
     * make common
     * modifications to every
     * {@link com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintWizardContextProvider.BlueprintWizardContext}.
     *
     * @param context default {@link BlueprintContext}
     */
    @Override
    protected BlueprintContext updateBlueprintContext(final BlueprintContext context) {

        context.put("labels", "");

        return context;
    }
}
