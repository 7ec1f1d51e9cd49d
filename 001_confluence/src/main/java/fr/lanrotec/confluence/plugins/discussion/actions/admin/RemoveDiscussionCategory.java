/*
 * Deletes one discussion category of a space when the current user administers that space. execute
 * reads categoryId and key, looks the category up in that space through CategoryDAO, and hands it
 * with both DAOs to CategoryUtils.removeCategory.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.CategoryUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *         This class manages the deletion of the category
 */
public class RemoveDiscussionCategory extends AbstractSpaceAction {
    private static final long serialVersionUID = 1L;

    @Autowired
    private CategoryDAO categoryDAO;

    @Autowired
    private DiscussionDAO discussionDAO;

    public RemoveDiscussionCategory() {
    }

    /**
     * This function manages the deletion of the category
     *
     * @throws Exception : exception
     * @return String
     */
    @Override
    public final String execute() throws Exception {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        String categoryId = request.getParameter("categoryId");
        String spaceKey = request.getParameter("key");
        if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, spaceManager.getSpace(spaceKey))) {
            // A missing or non-numeric categoryId throws NumberFormatException out of execute;
            // this happens only after the permission check passes.
            DiscussionCategory category = categoryDAO.getCategoryForId(Integer.parseInt(categoryId), spaceKey);

            if (category != null) {
                CategoryUtils.removeCategory(category, categoryDAO, discussionDAO);
            }
        }

        // SUCCESS is returned whenever nothing throws, including a refused permission or an
        // unknown category, so the result does not show whether anything was deleted.
        return SUCCESS;
    }
}
