package fr.lanrotec.confluence.plugins.discussion.model.entities;

import java.util.Date;

import net.java.ao.Entity;

/**
 * Active Objects entity for one discussion page (table DISCUSSION). The status and type columns
 * hold the enum names. getCategory is the CATEGORY_ID link, null for an uncategorized discussion.
 */
public interface Discussion extends Entity {

    public Long getPageId();

    public String getSpaceKey();

    public void setSpaceKey(String spaceKey);

    /**
     * The creator's user name.
     */
    public String getCreator();

    public Date getCreationDate();

    public DiscussionType getType();

    public int getLikes();

    public int getViews();

    public void setViews(int views);

    public DiscussionStatus getStatus();

    public void setStatus(DiscussionStatus status);

    public boolean isArchived();

    public void setArchived(boolean archived);

    /**
     * Comma-separated ids of the accepted comments, null when there are none.
     */
    public String getResolvedCommentsId();

    public void setResolvedCommentsId(String resolvedCommentsId);

    public DiscussionCategory getCategory();

    public void setCategory(DiscussionCategory category);
}
