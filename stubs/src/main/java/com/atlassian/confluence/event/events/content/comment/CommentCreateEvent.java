/* Part of the host stand-in (stubs/): a comment was added. */
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Comment;

public class CommentCreateEvent extends ConfluenceEvent {
    private final Comment comment;

    public CommentCreateEvent(Object source, Comment comment) {
        super(source);
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
