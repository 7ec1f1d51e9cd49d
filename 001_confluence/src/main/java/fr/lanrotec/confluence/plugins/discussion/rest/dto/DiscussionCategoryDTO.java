/*
 * A mutable bean filled one field at a time through its setters. Both equals and hashCode read all
 * eight fields. Changing any field after the DTO has become a map key or set member leaves it
 * stored under a stale hash, so lookups can miss it.
 */
package fr.lanrotec.confluence.plugins.discussion.rest.dto;

import java.util.Objects;

/**
 * Detached copy of a DiscussionCategory entity for the templates. Equal field values make equal
 * DTOs, so it can key a map.
 */
public class DiscussionCategoryDTO {
    private int categoryId;
    private String color;
    /**
     * May be null, for example when a category has no index page yet. Objects.equals in equals
     * treats two nulls as matching.
     */
    private Long indexPageId;
    private String managers;
    private String name;
    private String notification;
    private String spaceKey;
    private String label;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIndexPageId(Long indexPageId) {
        this.indexPageId = indexPageId;
    }

    public String getManagers() {
        return managers;
    }

    public void setManagers(String managers) {
        this.managers = managers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof test also returns false for a null argument, so no separate null check is
        // needed.
        if (!(other instanceof DiscussionCategoryDTO)) {
            return false;
        }
        DiscussionCategoryDTO category = (DiscussionCategoryDTO) other;
        // The primitive categoryId is compared with ==. The other fields use Objects.equals, so
        // two null colours or two null managers lists count as equal.
        return categoryId == category.categoryId && Objects.equals(color, category.color) && Objects.equals(indexPageId, category.indexPageId)
                && Objects.equals(managers, category.managers) && Objects.equals(name, category.name)
                && Objects.equals(notification, category.notification) && Objects.equals(spaceKey, category.spaceKey)
                && Objects.equals(label, category.label);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps equal DTOs on equal hashes as
        // HashMap keys require.
        return Objects.hash(categoryId, color, indexPageId, managers, name, notification, spaceKey, label);
    }
}
