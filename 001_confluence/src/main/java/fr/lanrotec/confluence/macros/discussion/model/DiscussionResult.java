package fr.lanrotec.confluence.macros.discussion.model;

/**
 * One row of the reorganize screen: a discussion page with its category, labels and creation
 * date, all as display text.
 */
public class DiscussionResult {
    private Long pageID;
    private String title;
    /**
     * The category colour, or "#AFAFAF" for an uncategorized discussion.
     */
    private String color;
    /**
     * Comma-separated label display titles.
     */
    private String labels;
    /**
     * Formatted as dd-MM-yyyy.
     */
    private String creationDate;
    private String category;

    public Long getPageID() {
        return pageID;
    }

    public void setPageID(Long pageID) {
        this.pageID = pageID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
