/*
 * Holds counts of questions, discussions, contributors, comments and pages for one set of
 * discussions, with plain getters and setters. Each field is a boxed Integer that stays null until
 * set, so callers that unbox a getter result must set that field first.
 */
package fr.lanrotec.confluence.plugins.discussion.model;

public class DiscussionStats {
    private Integer questionCount;
    private Integer discussionCount;
    private Integer totalContributor;
    private Integer totalCommentsCount;

    private Integer pageCount;

    public Integer getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(Integer questionCount) {
        this.questionCount = questionCount;
    }

    public Integer getDiscussionCount() {
        return discussionCount;
    }

    public void setDiscussionCount(Integer discussionCount) {
        this.discussionCount = discussionCount;
    }

    public Integer getTotalContributor() {
        return totalContributor;
    }

    public void setTotalContributor(Integer totalContributor) {
        this.totalContributor = totalContributor;
    }

    public Integer getTotalCommentsCount() {
        return totalCommentsCount;
    }

    public void setTotalCommentsCount(Integer totalCommentsCount) {
        this.totalCommentsCount = totalCommentsCount;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }
}
