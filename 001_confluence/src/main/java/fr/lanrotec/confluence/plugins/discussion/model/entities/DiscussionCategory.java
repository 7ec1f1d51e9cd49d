package fr.lanrotec.confluence.plugins.discussion.model.entities;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * Active Objects entity for a discussion category of a space (table DISCUSSION_CATEGORY). Its
 * discussions carry the page label "discussion-" plus the category label.
 */
public interface DiscussionCategory extends Entity {

    public String getSpaceKey();

    public String getName();

    public void setName(String name);

    public String getLabel();

    public void setLabel(String label);

    /**
     * Hexadecimal colour without the leading '#'.
     */
    public String getColor();

    public void setColor(String color);

    /**
     * Comma-separated user names of the category managers.
     */
    public String getManagers();

    public void setManagers(String managers);

    /**
     * "on" or "off".
     */
    public String getNotification();

    public void setNotification(String notification);

    /**
     * Id of the category index page, null until that page is created.
     */
    public Long getIndexPageId();

    public void setIndexPageId(Long indexPageId);

    /**
     * The discussions whose CATEGORY_ID is this category.
     */
    @OneToMany
    public Discussion[] getDiscussion();
}
