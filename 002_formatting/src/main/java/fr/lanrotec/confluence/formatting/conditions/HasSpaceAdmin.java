/*
 * Web-interface condition that shows an item only when the current user holds space-administration
 * permission on the space taken from the page context.
 */
package fr.lanrotec.confluence.formatting.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class HasSpaceAdmin extends BaseConfluenceCondition {
    private final PermissionManager permissionManager;

    public HasSpaceAdmin(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext)
    {
        Space space = webInterfaceContext.getSpace();

        // The user comes from the thread-local holding the request's authenticated user, and the
        // check is delegated entirely to the permission manager.
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, space);
    }
}
