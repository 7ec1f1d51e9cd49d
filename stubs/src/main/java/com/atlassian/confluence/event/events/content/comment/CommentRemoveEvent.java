/* Part of the host stand-in (stubs/): a comment was removed. */
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Comment;

public class CommentRemoveEvent extends ConfluenceEvent {
    private final Comment comment;

    public CommentRemoveEvent(Object source, Comment comment) {
        super(source);
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
