package fr.lanrotec.confluence.plugins.discussion.model.utils;

import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.spring.container.ContainerManager;

import fr.lanrotec.confluence.plugins.discussion.model.DiscussionStats;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Space statistics for the summary macro.
 */
public final class DiscussionStatsUtils {

    private DiscussionStatsUtils() {
    }

    /**
     * Counts the discussions of the space, all of them when pageIds is null, else those of the
     * given pages (none for an empty array). Contributors are the distinct creators of the
     * discussion pages and of their comments; comments are counted on the pages that still exist.
     */
    public static DiscussionStats getDiscussionStatsForSpace(DiscussionDAO discussionDAO, String spaceKey, Long[] pageIds) {
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");

        int questionCount = 0;
        int commentsCount = 0;
        Set<String> contributors = new HashSet<String>();
        List<Discussion> discussions = discussionDAO.getAllDiscussionsFiltredByPagesIds(spaceKey, pageIds);
        for (Discussion discussion : discussions) {
            if (discussion.getType() == DiscussionType.QUESTION) {
                questionCount++;
            }
            if (discussion.getCreator() != null) {
                contributors.add(discussion.getCreator());
            }
            Page page = pageManager.getPage(discussion.getPageId().longValue());
            if (page != null) {
                for (Comment comment : page.getComments()) {
                    commentsCount++;
                    if (comment.getCreator() != null) {
                        contributors.add(comment.getCreator().getName());
                    }
                }
            }
        }

        DiscussionStats stats = new DiscussionStats();
        stats.setPageCount(discussions.size());
        stats.setQuestionCount(questionCount);
        stats.setDiscussionCount(discussions.size() - questionCount);
        stats.setTotalCommentsCount(commentsCount);
        stats.setTotalContributor(contributors.size());
        return stats;
    }
}
