/* Part of the host stand-in (stubs/): the host's comments, kept in CONTENT (CONTENTTYPE COMMENT, PAGEID = the page) and BODYCONTENT. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import standin.Host;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentManager {
    public Comment getComment(long id) {
        List<ContentEntityObject> found = pages().load("c.CONTENTTYPE = 'COMMENT' and c.CONTENTID = ?", id);
        return found.isEmpty() ? null : (Comment) found.get(0);
    }

    /** Any content (page or comment) by id, or null. */
    public ContentEntityObject getById(long id) {
        List<ContentEntityObject> found = pages().load("c.CONTENTID = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The page's comments created at or after the date, oldest first. */
    public List<Comment> getPageComments(long pageId, Date since) {
        return comments("c.CONTENTTYPE = 'COMMENT' and c.PAGEID = ? and c.CREATIONDATE >= ? order by c.CREATIONDATE, c.CONTENTID",
                pageId, new Timestamp(since.getTime()));
    }

    /** The page's comments, oldest first. */
    public List<Comment> getComments(long pageId) {
        return comments("c.CONTENTTYPE = 'COMMENT' and c.PAGEID = ? order by c.CREATIONDATE, c.CONTENTID", pageId);
    }

    /** Adds a comment by the logged-in user to the page and publishes CommentCreateEvent. */
    public Comment addCommentToPage(Page page, String body) {
        Comment comment = getComment(PageManager.insertContent("COMMENT", null, null, null, page.getId(), body));
        PageManager.publish(new CommentCreateEvent(this, comment));
        return comment;
    }

    /** Deletes the comment with its body, labels and likes, and publishes CommentRemoveEvent. */
    public void removeComment(Comment comment) {
        for (String table : PageManager.CONTENT_TABLES) {
            Host.current().sql().update("delete from " + table + " where CONTENTID = ?", comment.getId());
        }
        Host.current().sql().update("delete from CONTENT where CONTENTID = ?", comment.getId());
        PageManager.publish(new CommentRemoveEvent(this, comment));
    }

    private static PageManager pages() {
        return Host.current().service(PageManager.class);
    }

    private static List<Comment> comments(String where, Object... params) {
        List<Comment> comments = new ArrayList<>();
        for (ContentEntityObject content : pages().load(where, params)) {
            comments.add((Comment) content);
        }
        return comments;
    }
}
