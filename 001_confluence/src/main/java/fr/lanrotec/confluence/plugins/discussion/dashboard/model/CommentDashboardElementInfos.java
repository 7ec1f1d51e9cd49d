/*
 * Holds one comment's data for the discussion dashboard as a Jackson-serialised value. Every field
 * carries @JsonProperty, so all four are written to JSON by field even when a getter is never
 * called.
 */
package fr.lanrotec.confluence.plugins.discussion.dashboard.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class CommentDashboardElementInfos {
    @JsonProperty
    private Long commentId;
    @JsonProperty
    private Date commentCreationDate;
    @JsonProperty
    private String commentBody;
    @JsonProperty
    private String commentCreatorLowerUserName;

    /**
     * Sets only the creation date; id, body and creator name stay null until their setters are
     * called.
     */
    public CommentDashboardElementInfos(Date commentCreationDate) {
        this.commentCreationDate = commentCreationDate;
    }

    /**
     * Fills every field except the body, which stays null until setCommentBody is called.
     */
    public CommentDashboardElementInfos(Long commentId, Date commentCreationDate, String commentCreatorLowerUserName) {
        super();
        this.commentId = commentId;
        this.commentCreationDate = commentCreationDate;
        this.commentCreatorLowerUserName = commentCreatorLowerUserName;
    }

    public Long getCommentId() {
        return commentId;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
    }

    public Date getCommentCreationDate() {
        return commentCreationDate;
    }

    public void setCommentCreationDate(Date commentCreationDate) {
        this.commentCreationDate = commentCreationDate;
    }

    public String getCommentBody() {
        return commentBody;
    }

    public void setCommentBody(String commentBody) {
        this.commentBody = commentBody;
    }

    public String getCommentCreatorLowerUserName() {
        return commentCreatorLowerUserName;
    }

    public void setCommentCreatorLowerUserName(String commentCreatorLowerUserName) {
        this.commentCreatorLowerUserName = commentCreatorLowerUserName;
    }
}
