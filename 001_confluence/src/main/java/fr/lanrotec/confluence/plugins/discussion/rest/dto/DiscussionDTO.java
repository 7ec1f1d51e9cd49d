/*
 * Holds one discussion's values as plain fields, filled through setters and read back through
 * getters. Nothing is computed or checked, so each getter returns what its setter last stored. An
 * unset boxed or object field reads null, archived reads false, and likes and views read 0.
 */
package fr.lanrotec.confluence.plugins.discussion.rest.dto;

import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionStatus;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionType;

import java.util.Date;

/**
 * Detached copy of a Discussion entity for the templates. The category stays null for an
 * uncategorized discussion.
 */
public class DiscussionDTO {
    /**
     * pageId is a boxed Long, so a DTO that never had it set reports null rather than 0.
     */
    private Long pageId;
    private String spaceKey;
    private String creator;
    private Date creationDate;
    private DiscussionType type;
    private boolean archived;
    private DiscussionStatus status;
    /**
     * likes and views are plain ints, so an unset count reads 0 instead of null.
     */
    private int likes;
    private int views;
    /**
     * The id of the accepted comment is kept as text, not as a number.
     */
    private String resolvedCommentsId;
    private DiscussionCategoryDTO category;

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public DiscussionType getType() {
        return type;
    }

    public void setType(DiscussionType type) {
        this.type = type;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public DiscussionStatus getStatus() {
        return status;
    }

    public void setStatus(DiscussionStatus status) {
        this.status = status;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setResolvedCommentsId(String resolvedCommentsId) {
        this.resolvedCommentsId = resolvedCommentsId;
    }

    public DiscussionCategoryDTO getCategory() {
        return category;
    }

    public void setCategory(DiscussionCategoryDTO category) {
        this.category = category;
    }
}
