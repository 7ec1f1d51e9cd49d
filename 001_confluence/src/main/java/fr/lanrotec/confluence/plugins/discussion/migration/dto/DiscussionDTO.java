/*
 * Carries one discussion's data as plain fields with getters and setters and no validation: page
 * id, creation date as a long, creator, view count, status as text, space key, resolved comment
 * and category id. The five-argument constructor fills only the first five fields, so space key
 * and resolved comment stay null and category id stays 0 until their setters are called.
 */
package fr.lanrotec.confluence.plugins.discussion.migration.dto;

public class DiscussionDTO {

    /**
     * Fields are package-private, so classes in the same package can read and write them without
     * the accessors.
     */
    long pageId;
    long creationDate;
    String creator;
    int viewsNumber;
    String status;
    String spaceKey;

    String resolvedComment;

    /**
     * An int rather than an Integer, so "no category" cannot be told apart from category 0 unless
     * callers agree on that meaning.
     */
    int categoryId;
    public int getCategoryId() {
        return categoryId;
    }
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Leaves every field at its Java default (0 or null), for code that fills the object through
     * setters.
     */
    public DiscussionDTO() {
    }

    public DiscussionDTO(long pageId, long creationDate, String creator, int viewsNumber, String status) {
        this.pageId = pageId;
        this.creationDate = creationDate;
        this.creator = creator;
        this.viewsNumber = viewsNumber;
        this.status = status;

    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getViewsNumber() {
        return viewsNumber;
    }

    public void setViewsNumber(int viewsNumber) {
        this.viewsNumber = viewsNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public void setResolvedComment(String resolvedComment) {
        this.resolvedComment = resolvedComment;
    }

    public String getResolvedComment() {
        return this.resolvedComment;
    }
}
