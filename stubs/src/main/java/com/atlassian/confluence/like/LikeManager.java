/* Part of the host stand-in (stubs/): likes of content, kept in LIKES. */
package com.atlassian.confluence.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;
import standin.Host;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class LikeManager {
    /** The user likes the content (once). */
    public void addLike(ContentEntityObject content, User user) {
        if (Host.current().sql().value("select ID from LIKES where CONTENTID = ? and USERNAME = ?", content.getId(), user.getName()) == null) {
            Host.current().sql().update("insert into LIKES (CONTENTID, USERNAME, CREATIONDATE) values (?, ?, ?)",
                    content.getId(), user.getName(), new Timestamp(System.currentTimeMillis()));
        }
    }

    public List<Like> getLikes(ContentEntityObject content) {
        List<Like> likes = new ArrayList<>();
        for (Object[] row : Host.current().sql().query("select ID from LIKES where CONTENTID = ? order by ID", content.getId())) {
            // Each Like made here carries no user, content or date, unlike the host's Like, which
            // holds them.
            likes.add(new Like());
        }
        return likes;
    }
}
