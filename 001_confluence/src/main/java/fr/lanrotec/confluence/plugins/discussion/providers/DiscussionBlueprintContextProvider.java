/*
 * Adds discussion-specific entries to the blueprint context that Confluence passes to
 * updateBlueprintContext. It reads the wizard values (question flag, content, title, category
 * name, labels, stakeholders and the move option), resolves the category through CategoryDAO for
 * the context's space, and chooses the discussion type. It then stores these values back into the
 * same context under new keys and returns that context.
 */
package fr.lanrotec.confluence.plugins.discussion.providers;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionType;

import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionBlueprintContextProvider extends AbstractBlueprintContextProvider {

    /**
     * Filled by Spring field injection, so it is null until the bean has been wired, and
     * updateBlueprintContext relies on it being set.
     */
    @Autowired
    private CategoryDAO categoryDAO;

    /**
     * Called when {@link #getBlueprintContext(RequestParameters)} has finished
     * setting up the
     * {@link BlueprintContext} with its default parameters. Allows subclasses to
     * make common
     * modifications to every
     * {@link com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintWizardContextProvider.BlueprintWizardContext}.
     *
     * @param blueprintContext default {@link BlueprintContext}
     */
    @Override
    protected BlueprintContext updateBlueprintContext(final BlueprintContext blueprintContext) {
        final String questionChecked = (String) blueprintContext.get("questionChecked");
        final String questionContent = (String) blueprintContext.get("content");
        final String questionTitle = (String) blueprintContext.get("title");
        // Starts as an empty string so the DAO lookup below still runs, with an empty name, when
        // no category was chosen.
        String categoryName = "";

        if (blueprintContext.get("category") != null) {
            categoryName = blueprintContext.get("category").toString();
        }

        final String labels = (String) blueprintContext.get("labels");
        final String stackholders = (String) blueprintContext.get("stakeholders");
        final String moveUnderAssociatedPage = (String) blueprintContext.get("moveUnderAssociatedPage");
        String[] additionalLabels = null;

        if (labels != null) {
            // Splits on single spaces only: "a b" gives ["a","b"], and "a  b" gives ["a","","b"].
            // The value stays null when no labels were sent.
            additionalLabels = labels.split(" ");

        }

        final DiscussionCategory category =
                categoryDAO.getCategoryForNameAndSpaceKey(categoryName, blueprintContext.getSpaceKey());

        final DiscussionType type;

        // Only the presence of the key matters here, so any non-null value, "false" included,
        // yields QUESTION.
        if (questionChecked != null) {
            type = DiscussionType.QUESTION;
        }
        else {
            type = DiscussionType.DISCUSSION;
        }

        blueprintContext.put("discussionCreatedPageCategory", category);
        blueprintContext.put("discussionCreatedPageType", type);
        // The value may be null when no "labels" entry was present.
        blueprintContext.put("discussionCreatedPageAdditionalLabels", additionalLabels);
        blueprintContext.put("discussionMoveUnderAssociatedPage", moveUnderAssociatedPage);
        blueprintContext.put("stackholders", stackholders);
        // Stores the raw flag string, not the DiscussionType chosen above.
        blueprintContext.put("isQuestion", questionChecked);
        blueprintContext.put("questionContent", questionContent);

        return blueprintContext;
    }
}
