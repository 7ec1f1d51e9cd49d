/* Part of the host stand-in (stubs/): a page, loaded from its CONTENT row (CONTENTTYPE PAGE); parent, children, comments
 * and labels are read from the host tables when asked for, and addChild/removeChild write the parent link at once. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import standin.Host;

import java.util.List;

public class Page extends ContentEntityObject {
    private Space space;
    private Long parentId;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Page getParent() {
        return parentId == null ? null : pageManager().getPage(parentId);
    }

    public List<Page> getChildren() {
        return pageManager().getChildren(this);
    }

    public void addChild(Page child) {
        pageManager().setParent(child, this);
    }

    public void removeChild(Page child) {
        if (child.getParentId() != null && child.getParentId() == getId()) {
            pageManager().setParent(child, null);
        }
    }

    public List<Comment> getComments() {
        return Host.current().service(CommentManager.class).getComments(getId());
    }

    /** A page in the trash is not indexed. */
    public boolean isIndexable() {
        return !isDeleted();
    }

    @Override
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    private static PageManager pageManager() {
        return Host.current().service(PageManager.class);
    }
}
