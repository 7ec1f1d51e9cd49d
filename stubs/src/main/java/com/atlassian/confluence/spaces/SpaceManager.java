/* Part of the host stand-in (stubs/): the host's spaces, kept in SPACES; removing a space removes its content and settings. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.User;
import standin.Host;
import standin.Sql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class SpaceManager {
    private static final String SELECT = "select SPACEID, SPACEKEY, SPACENAME, CREATOR from SPACES ";

    public Space getSpace(String key) {
        List<Space> spaces = load("where SPACEKEY = ?", key);
        return spaces.isEmpty() ? null : spaces.get(0);
    }

    public Space getSpace(long id) {
        List<Space> spaces = load("where SPACEID = ?", id);
        return spaces.isEmpty() ? null : spaces.get(0);
    }

    /** Every space, by key. */
    public List<Space> getAllSpaces() {
        return load("order by SPACEKEY");
    }

    /** The users who may administer the space. */
    @SuppressWarnings("rawtypes")
    public List getSpaceAdmins(Space space) {
        UserAccessor users = Host.current().service(UserAccessor.class);
        List<User> admins = new ArrayList<>();
        // Only users with a direct grant are listed, in grant order, whereas Confluence also lists
        // the members of groups that hold the permission.
        for (Object[] row : Host.current().sql().query("select p.PERMUSERNAME from SPACEPERMISSIONS p join SPACES s on s.SPACEID = p.SPACEID"
                + " where s.SPACEKEY = ? and p.PERMTYPE = ? order by p.PERMID", space.getKey(), SpacePermissionManager.ADMINISTER)) {
            admins.add(users.getUserByKey((String) row[0]));
        }
        return admins;
    }

    /** Creates a space; the logged-in user becomes its administrator. */
    public Space createSpace(String key, String name) {
        if (getSpace(key) != null) {
            throw new IllegalArgumentException("space " + key + " exists");
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Confluence also creates a home page for a new space; here only the SPACES row and the
        // creator's grants are written.
        Host.current().sql().update("insert into SPACES (SPACEKEY, SPACENAME, CREATOR, CREATIONDATE) values (?, ?, ?, ?)",
                key, name, user == null ? null : user.getKey(), new Timestamp(System.currentTimeMillis()));
        Space space = getSpace(key);
        if (user != null) {
            Host.current().service(SpacePermissionManager.class).grant(SpacePermissionManager.ADMINISTER, space, user);
        }
        return space;
    }

    /** Removes the space with its pages, comments, labels links, likes, restrictions, grants and settings (SpaceRemoveEvent). */
    public void removeSpace(Space space) {
        Sql sql = Host.current().sql();
        String content = "(select CONTENTID from CONTENT where SPACEID = ? or PAGEID in (select CONTENTID from CONTENT where SPACEID = ?))";
        for (String table : PageManager.CONTENT_TABLES) {
            sql.update("delete from " + table + " where CONTENTID in " + content, space.getId(), space.getId());
        }
        sql.update("delete from CONTENT where PAGEID in (select CONTENTID from CONTENT where SPACEID = ?)", space.getId());
        sql.update("delete from CONTENT where SPACEID = ?", space.getId());
        sql.update("delete from SPACEPERMISSIONS where SPACEID = ?", space.getId());
        sql.update("delete from BANDANA where BANDANACONTEXT = ?", space.getKey());
        sql.update("delete from SPACES where SPACEID = ?", space.getId());
        Host.current().service(EventPublisher.class).publish(new SpaceRemoveEvent(this, space));
    }

    private static List<Space> load(String where, Object... params) {
        UserAccessor users = Host.current().service(UserAccessor.class);
        List<Space> spaces = new ArrayList<>();
        for (Object[] row : Host.current().sql().query(SELECT + where, params)) {
            spaces.add(new Space((Long) row[0], (String) row[1], (String) row[2], users.getUserByKey((String) row[3])));
        }
        return spaces;
    }
}
