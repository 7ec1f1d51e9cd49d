/* Part of the host stand-in (stubs/): a comment on a page, a CONTENT row (CONTENTTYPE COMMENT) whose PAGEID names the page. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import standin.Host;

public class Comment extends ContentEntityObject {
    private long containerId;

    public void setContainerId(long containerId) {
        this.containerId = containerId;
    }

    /** The page the comment is on. */
    public ContentEntityObject getContainer() {
        return Host.current().service(PageManager.class).getPage(containerId);
    }

    @Override
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + containerId + "&focusedCommentId=" + getId() + "#comment-" + getId();
    }
}
