/*
 * Carries one discussion's summary for the dashboard, serialised by Jackson. The constructor fills
 * the page, status and category values and starts an empty label set. Body, comment count and the
 * two comment references are added afterwards through setters. Fields marked @JsonProperty are
 * written by field; the creator name and the two comment references have no such mark and reach
 * the JSON only through Jackson's default detection of their public getters.
 */
package fr.lanrotec.confluence.plugins.discussion.dashboard.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DiscussionDashboardElementInfos {
    @JsonProperty
	private String discussionTitle;
    @JsonProperty
    private Date discussionCreationDate;
    @JsonProperty
    private Long discussionPageId;
    @JsonProperty
    private String discussionStatus;
    @JsonProperty
    private int discussionViewsCount;
    @JsonProperty
    private boolean discussionArchived;
    /**
     * Not set by the constructor, so it is null until setDiscussionBody runs.
     */
    @JsonProperty
    private String discussionBody;
    private String discussionCreatorLowerUserName;
    @JsonProperty
    private String spaceKey;
    @JsonProperty
    private String categoryName;
    @JsonProperty
    private String categoryColor;
    /**
     * Not set by the constructor, so it reads 0 until setDiscussionCommentCount runs.
     */
    @JsonProperty
    private int discussionCommentCount;
    private CommentDashboardElementInfos lastDiscussionComment;
    private CommentDashboardElementInfos lastChosenDiscussionComment;
    /**
     * Starts as an empty HashSet from the constructor, so callers can add names through the getter
     * without a null check.
     */
    @JsonProperty
    private Set<String> discussionLabelsNames;
    
    /**
     * Parameter order differs from field order: category name and color come before creator name
     * and space key, so positional arguments must follow this signature. Two adjacent String pairs
     * can be swapped silently.
     */
    public DiscussionDashboardElementInfos(String discussionTitle, Date discussionCreationDate, Long discussionPageId,
    		String discussionStatus, int discussionViewsCount,	boolean discussionArchived, String categoryName,
    		String categoryColor, String discussionCreatorLowerUserName, String spaceKey) {
		super();
		this.discussionTitle = discussionTitle;
		this.discussionCreationDate = discussionCreationDate;
		this.discussionPageId = discussionPageId;
		this.discussionStatus = discussionStatus;
		this.discussionViewsCount = discussionViewsCount;
		this.discussionArchived = discussionArchived;
		this.categoryName = categoryName;
		this.categoryColor = categoryColor;
		this.discussionCreatorLowerUserName = discussionCreatorLowerUserName;
		this.spaceKey = spaceKey;
        this.discussionLabelsNames = new HashSet<String>();
	}

	public String getDiscussionTitle() {
		return discussionTitle;
	}

	public void setDiscussionTitle(String discussionTitle) {
		this.discussionTitle = discussionTitle;
	}

	public Date getDiscussionCreationDate() {
		return discussionCreationDate;
	}

	public void setDiscussionCreationDate(Date discussionCreationDate) {
		this.discussionCreationDate = discussionCreationDate;
	}

	public Long getDiscussionPageId() {
		return discussionPageId;
	}

	public void setDiscussionPageId(Long discussionPageId) {
		this.discussionPageId = discussionPageId;
	}

	public String getDiscussionStatus() {
		return discussionStatus;
	}

	public void setDiscussionStatus(String discussionStatus) {
		this.discussionStatus = discussionStatus;
	}

	public int getDiscussionViewsCount() {
		return discussionViewsCount;
	}

	public void setDiscussionViewsCount(int discussionViewsCount) {
		this.discussionViewsCount = discussionViewsCount;
	}

	public boolean isDiscussionArchived() {
		return discussionArchived;
	}

	public void setDiscussionArchived(boolean discussionArchived) {
		this.discussionArchived = discussionArchived;
	}

	public String getDiscussionBody() {
		return discussionBody;
	}

	public void setDiscussionBody(String discussionBody) {
		this.discussionBody = discussionBody;
	}

	public String getDiscussionCreatorLowerUserName() {
		return discussionCreatorLowerUserName;
	}

	public void setDiscussionCreatorLowerUserName(String discussionCreatorLowerUserName) {
		this.discussionCreatorLowerUserName = discussionCreatorLowerUserName;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}


	public String getCategoryColor() {
		return categoryColor;
	}


	public void setCategoryColor(String categoryColor) {
		this.categoryColor = categoryColor;
	}

	public int getDiscussionCommentCount() {
		return discussionCommentCount;
	}

	public void setDiscussionCommentCount(int discussionCommentCount) {
		this.discussionCommentCount = discussionCommentCount;
	}

	public CommentDashboardElementInfos getLastDiscussionComment() {
		return lastDiscussionComment;
	}

	public void setLastDiscussionComment(CommentDashboardElementInfos lastDiscussionComment) {
		this.lastDiscussionComment = lastDiscussionComment;
	}

	public CommentDashboardElementInfos getLastChosenDiscussionComment() {
		return lastChosenDiscussionComment;
	}

	public void setLastChosenDiscussionComment(CommentDashboardElementInfos lastChosenDiscussionComment) {
		this.lastChosenDiscussionComment = lastChosenDiscussionComment;
	}

	/**
	 * @return the discussionLabelsNames
	 */
	public Set<String> getDiscussionLabelsNames() {
		// Returns the stored set itself, not a copy, so additions made by a caller change this
		// object.
		return discussionLabelsNames;
	}

	/**
	 * @param discussionLabelsNames the discussionLabelsNames to set
	 */
	public void setDiscussionLabelsNames(Set<String> discussionLabelsNames) {
		// Replaces the set as given; passing null undoes the empty-set default set by the
		// constructor.
		this.discussionLabelsNames = discussionLabelsNames;
	}

}
