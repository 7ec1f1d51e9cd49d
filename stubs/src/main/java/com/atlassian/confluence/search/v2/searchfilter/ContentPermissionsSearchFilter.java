/* Part of the host stand-in (stubs/): keeps the pages whose view restrictions let the user in. */
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.user.User;
import standin.Host;

public class ContentPermissionsSearchFilter extends SearchFilter {
    private static final ContentPermissionsSearchFilter INSTANCE = new ContentPermissionsSearchFilter();

    public static ContentPermissionsSearchFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean accepts(Page page, User user) {
        return Host.current().service(ContentPermissionManager.class).isPermitted(user, page, "View");
    }
}
