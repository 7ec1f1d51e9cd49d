/*
 * Web condition that shows its item to any authenticated user and hides it from anonymous
 * visitors, reading the current user from Confluence's thread-local authentication state.
 */
package fr.lanrotec.confluence.plugins.discussion.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionMetadataDAO;

public class HideButtonDiscussion extends BaseConfluenceCondition {

    private DiscussionMetadataDAO discussionMetadataDAO;

    public HideButtonDiscussion(DiscussionMetadataDAO discussionMetadataDAO){
        this.discussionMetadataDAO = discussionMetadataDAO;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        // The result depends only on the request thread's user, so the web interface context is
        // ignored.
        return !AuthenticatedUserThreadLocal.isAnonymousUser();

    }
}
