/*
 * Lets a space administrator set how many discussions the space's discussion list shows per page.
 * execute reads the key and pageSize parameters. When the instance is not read-only and the user
 * administers the space, it stores the number through PaginationUtils and returns SUCCESS.
 * Otherwise it returns NOTPERMITTED, or null in read-only mode.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.utils.PaginationUtils;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * action on the discussion list's pagination - allow admins to set number of discussion per page
 */
public class EditPageSize extends AbstractSpaceAction {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(EditPageSize.class);
    /**
     * Result name returned both for a refused permission and for a page size that cannot be
     * parsed.
     */
    private static final String NOTPERMITTED = "notpermitted";
    private SpaceManager spaceManager;


    public EditPageSize(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @Override
    public final String execute() throws Exception {
        if (!accessModeService.isReadOnlyAccessModeEnabled()) {
            HttpServletRequest request = ServletContextThreadLocal.getRequest();
            String spaceKey = request.getParameter("key");
            String pageSizeStr = request.getParameter("pageSize");
            try {
                // Any integer is accepted, including zero or negative values; a missing or
                // non-numeric value throws NumberFormatException and lands in the catch below.
                Integer pageSize = Integer.parseInt(pageSizeStr);
                if (pageSize != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER,
                        spaceManager.getSpace(spaceKey))) {

                    PaginationUtils.setDiscussionListPageSize(spaceKey, pageSize);
                    return SUCCESS;
                } else {
                    return NOTPERMITTED;
                }
            } catch (Exception e) {
                // Catches every exception from the try block, not only parse failures, and logs
                // the same message for all of them.
                log.error("[DISCUSSION] on EditPageSize.execute() - Page size needs to be a number");
            }
            return NOTPERMITTED;
        } else {
            return null;
        }
    }
}
