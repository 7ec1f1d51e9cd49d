/* Part of the host stand-in (stubs/): space grants, SPACEPERMISSIONS rows (user key in PERMUSERNAME); a row with no space makes
 * an administrator of the whole host. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;
import standin.Host;

import java.util.List;

public class SpacePermissionManager {
    public static final String VIEW = "VIEWSPACE";
    public static final String EDIT = "EDITSPACE";
    public static final String ADMINISTER = "SETSPACEPERMISSIONS";
    public static final String SYSTEM_ADMINISTER = "ADMINISTRATECONFLUENCE";

    public boolean hasPermission(String permissionType, Space space, User user) {
        ConfluenceUser known = Host.current().service(UserAccessor.class).known(user);
        return known != null && space != null && Host.current().sql().value("select p.PERMID from SPACEPERMISSIONS p join SPACES s"
                + " on s.SPACEID = p.SPACEID where s.SPACEKEY = ? and p.PERMTYPE = ? and p.PERMUSERNAME = ?",
                space.getKey(), permissionType, known.getKey()) != null;
    }

    /** Grants the permission with those it takes in (administer: edit and view; edit: view), each once; no space: host administrator. */
    public void grant(String permissionType, Space space, ConfluenceUser user) {
        List<String> types = space == null ? List.of(SYSTEM_ADMINISTER) : List.of(VIEW, EDIT, ADMINISTER);
        for (String type : types.subList(0, types.indexOf(permissionType) + 1)) {
            Long spaceId = space == null ? null : space.getId();
            if (Host.current().sql().value("select PERMID from SPACEPERMISSIONS where coalesce(SPACEID, 0) = ? and PERMTYPE = ?"
                    + " and PERMUSERNAME = ?", spaceId == null ? 0L : spaceId, type, user.getKey()) == null) {
                Host.current().sql().update("insert into SPACEPERMISSIONS (SPACEID, PERMTYPE, PERMUSERNAME) values (?, ?, ?)",
                        spaceId, type, user.getKey());
            }
        }
    }

    public boolean isSystemAdministrator(User user) {
        ConfluenceUser known = Host.current().service(UserAccessor.class).known(user);
        return known != null && Host.current().sql().value("select PERMID from SPACEPERMISSIONS where SPACEID is null and PERMTYPE = ?"
                + " and PERMUSERNAME = ?", SYSTEM_ADMINISTER, known.getKey()) != null;
    }
}
