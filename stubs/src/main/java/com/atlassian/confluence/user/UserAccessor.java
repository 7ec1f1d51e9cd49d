/* Part of the host stand-in (stubs/): the host's users, kept in CWD_USER (name, display name, e-mail) and USER_MAPPING (user key). */
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.User;
import standin.Host;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class UserAccessor {
    private static final String SELECT = "select m.USER_KEY, u.USER_NAME, u.DISPLAY_NAME, u.EMAIL_ADDRESS from CWD_USER u"
            + " join USER_MAPPING m on m.LOWER_USERNAME = u.LOWER_USER_NAME where ";

    /** Adds a user; its key is derived from its name. */
    public ConfluenceUser createUser(String name, String fullName, String email) {
        if (getUserByName(name) != null) {
            throw new IllegalArgumentException("user " + name + " exists");
        }
        String key = UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        Host.current().sql().update("insert into CWD_USER (USER_NAME, LOWER_USER_NAME, DISPLAY_NAME, EMAIL_ADDRESS) values (?, ?, ?, ?)",
                name, name.toLowerCase(), fullName, email);
        Host.current().sql().update("insert into USER_MAPPING (USER_KEY, USERNAME, LOWER_USERNAME) values (?, ?, ?)", key, name, name.toLowerCase());
        return getUserByName(name);
    }

    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : load("u.LOWER_USER_NAME = ?", name.toLowerCase());
    }

    /** The held user of the same name as that user, or null (no user, or one the host does not hold). */
    public ConfluenceUser known(User user) {
        return user == null ? null : getUserByName(user.getName());
    }

    public ConfluenceUser getUser(String name) {
        return getUserByName(name);
    }

    public ConfluenceUser getUserByKey(String key) {
        return key == null ? null : load("m.USER_KEY = ?", key);
    }

    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(known(user));
    }

    /** No picture is ever uploaded here, so a known user has the default picture and an unknown one the anonymous one. */
    public ProfilePictureInfo getUserProfilePicture(User user) {
        return new ProfilePictureInfo(known(user) != null
                ? "/images/icons/profilepics/default.svg" : "/images/icons/profilepics/anonymous.svg");
    }

    private ConfluenceUser load(String where, Object value) {
        List<Object[]> rows = Host.current().sql().query(SELECT + where, value);
        if (rows.isEmpty()) {
            return null;
        }
        Object[] row = rows.get(0);
        return new ConfluenceUser((String) row[0], (String) row[1], (String) row[2], (String) row[3]);
    }
}
