/* Part of the host stand-in (stubs/): answers what a user may do, from the space grants and the page restrictions held. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;
import standin.Host;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    /**
     * On a space: the grant (view, edit, administer). On a page: the same grant on its space, and for view and edit the page's
     * restrictions (edit needs view too). On a comment: as on its page. With no target: host administrator.
     */
    public boolean hasPermission(User user, Permission permission, Object target) {
        SpacePermissionManager spaces = Host.current().service(SpacePermissionManager.class);
        if (target == null) {
            return isConfluenceAdministrator(user);
        }
        if (target instanceof Comment) {
            target = ((Comment) target).getContainer();
        }
        if (target instanceof Space) {
            return spaces.hasPermission(spaceType(permission), (Space) target, user);
        }
        if (!(target instanceof Page)) {
            return false;
        }
        Page page = (Page) target;
        ContentPermissionManager restrictions = Host.current().service(ContentPermissionManager.class);
        boolean allowed = spaces.hasPermission(spaceType(permission), page.getSpace(), user);
        if (permission != Permission.ADMINISTER) {
            allowed = allowed && restrictions.isPermitted(user, page, "View");
        }
        return permission == Permission.EDIT ? allowed && restrictions.isPermitted(user, page, "Edit") : allowed;
    }

    /** Those of the entities on which the user has the permission, in their order. */
    public <T> List<T> getPermittedEntities(User user, Permission permission, List<? extends T> entities) {
        List<T> permitted = new ArrayList<>();
        for (T entity : entities) {
            if (hasPermission(user, permission, entity)) {
                permitted.add(entity);
            }
        }
        return permitted;
    }

    public boolean isConfluenceAdministrator(User user) {
        return Host.current().service(SpacePermissionManager.class).isSystemAdministrator(user);
    }

    private static String spaceType(Permission permission) {
        return permission == Permission.VIEW ? SpacePermissionManager.VIEW
                : permission == Permission.EDIT ? SpacePermissionManager.EDIT : SpacePermissionManager.ADMINISTER;
    }
}
