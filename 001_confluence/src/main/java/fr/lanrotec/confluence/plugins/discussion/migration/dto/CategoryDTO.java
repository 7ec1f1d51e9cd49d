package fr.lanrotec.confluence.plugins.discussion.migration.dto;

/**
 * Plain carrier for one category row. pageId is the category index page id, null when the
 * category has no index page.
 */
public class CategoryDTO {

    int categoryId;
    String title;
    String spaceKey;
    /**
     * Comma-separated user names, or null.
     */
    String managers;
    /**
     * Hexadecimal colour without the leading '#'.
     */
    String color;
    Long pageId;

    public CategoryDTO(int categoryId, String title, String spaceKey, String managers, String color, Long pageId) {
        this.categoryId = categoryId;
        this.title = title;
        this.spaceKey = spaceKey;
        this.managers = managers;
        this.color = color;
        this.pageId = pageId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getManagers() {
        return managers;
    }

    public String getColor() {
        return color;
    }

    public Long getPageId() {
        return pageId;
    }
}
