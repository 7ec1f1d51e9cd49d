/* Part of the host stand-in (stubs/): page restrictions, CONTENT_PERM rows (CP_TYPE View or Edit, a user key in USERNAME or a
 * GROUPNAME). A page with restrictions of a type is open, for that type, only to the users they name (no groups are held here);
 * a view restriction holds for the pages below too. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;
import standin.Host;

import java.util.List;

public class ContentPermissionManager {
    /** Replaces the content's restrictions of that type by the given ones (none: no restriction). */
    public void setContentPermissions(List<ContentPermission> permissions, ContentEntityObject content, String type) {
        Host.current().sql().update("delete from CONTENT_PERM where CONTENTID = ? and CP_TYPE = ?", content.getId(), type);
        for (ContentPermission permission : permissions) {
            Host.current().sql().update("insert into CONTENT_PERM (CONTENTID, CP_TYPE, USERNAME, GROUPNAME) values (?, ?, ?, ?)", content.getId(),
                    type, permission.getUser() == null ? null : permission.getUser().getKey(), permission.getGroupName());
        }
    }

    /** Whether the restrictions of that type on the content (for View, on its parent pages too) let the user in. */
    public boolean isPermitted(User user, ContentEntityObject content, String type) {
        ConfluenceUser known = Host.current().service(UserAccessor.class).known(user);
        for (ContentEntityObject c = content; c != null; c = "View".equals(type) && c instanceof Page ? ((Page) c).getParent() : null) {
            List<Object[]> rows = Host.current().sql().query("select USERNAME from CONTENT_PERM where CONTENTID = ? and CP_TYPE = ?", c.getId(), type);
            if (!rows.isEmpty() && (known == null || rows.stream().noneMatch(row -> known.getKey().equals(row[0])))) {
                return false;
            }
        }
        return true;
    }
}
