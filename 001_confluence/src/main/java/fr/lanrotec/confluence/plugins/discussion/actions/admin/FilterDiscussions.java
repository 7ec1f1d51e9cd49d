/*
 * Gates the discussion filtering admin screen. execute returns SUCCESS only when the key parameter
 * names a space the current user administers, and NOTPERMITTED otherwise. The space key is kept in
 * a field so the view can read it through getSpaceKey, and errorCode keeps its initial 0 here.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import javax.servlet.http.HttpServletRequest;

public class FilterDiscussions extends AbstractSpaceAction {

    private static final long serialVersionUID = 1L;

    /**
     * errors
     */
    private static final String NOTPERMITTED = "notpermitted";
    private final transient SpaceManager spaceManager;
    private PageManager pageManager;
    public String spaceKey;

    public FilterDiscussions(SpaceManager spaceManager, PageManager pageManager) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
    }

    public int errorCode = 0;

    @Override
    public final String execute() throws Exception {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        this.spaceKey = request.getParameter("key");
        // A missing or empty key is refused before the space is looked up or any permission is
        // checked.
        if (spaceKey != null && !spaceKey.isEmpty() && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER,
                spaceManager.getSpace(spaceKey))) {
            return SUCCESS;

        } else {
            return NOTPERMITTED;

        }

    }

    public SpaceManager getSpaceManager() {
        return spaceManager;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
