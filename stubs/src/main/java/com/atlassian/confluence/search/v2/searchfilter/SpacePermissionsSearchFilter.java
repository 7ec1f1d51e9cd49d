/* Part of the host stand-in (stubs/): keeps the pages of the spaces the user may view. */
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;
import standin.Host;

public class SpacePermissionsSearchFilter extends SearchFilter {
    private static final SpacePermissionsSearchFilter INSTANCE = new SpacePermissionsSearchFilter();

    public static SpacePermissionsSearchFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean accepts(Page page, User user) {
        return Host.current().service(PermissionManager.class).hasPermission(user, Permission.VIEW, page.getSpace());
    }
}
