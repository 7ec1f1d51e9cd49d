/*
 * Helpers that look up a Confluence user by name, format dates through Velocity's DateTool, and
 * build a metadata map for each discussion's page. The class keeps no state; every method fetches
 * the Confluence components it needs from the container on each call. The metadata map is keyed by
 * page id as a decimal string and holds values of mixed types, so each consumer must read an entry
 * with the type it was stored as.
 */
package fr.lanrotec.confluence.plugins.discussion.utils;

import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;

import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionDTO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.velocity.tools.generic.DateTool;

public class DiscussionUtilities {

    @Nullable
    public ConfluenceUser getConfluenceUserByName(String userName) {
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        return userAccessor.getUserByName(userName);
    }

    public String formatDate(Date date) {
        // The fixed pattern gives an abbreviated month, an unpadded day, a four-digit year and the
        // time on a 24-hour clock.
        DateTool dateTool = new DateTool();
        return dateTool.format("MMM d, yyyy HH:mm", date);
    }

    public String getDateWithGivenFormat(String format, Date date) {
        DateTool dateTool = new DateTool();
        return dateTool.format(format, date);
    }

    /**
     * Each DTO's page is loaded by id, and pages that are not found are skipped, so the map can
     * have fewer entries than the list. Page ids must be non-null because they are unboxed. Two
     * DTOs with the same page id write to the same key, and the later one wins.
     */
    public Map<String, Map<String, Object>> getDiscussionPageMetadata(List<DiscussionDTO> discussionList) {
        Map<String, Map<String, Object>> discussionPageMetadataMap = new HashMap<>();
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        LikeManager likeManager = (LikeManager) ContainerManager.getComponent("likeManager");
        // SimpleDateFormat is not thread-safe, so a new instance per call keeps concurrent callers
        // apart.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm");
        for (DiscussionDTO discussion : discussionList) {
            Long pageId = discussion.getPageId();
            Page discussionPage = pageManager.getPage(pageId.longValue());
            if (discussionPage != null) {
                Map<String, Object> pageInfoMap = new HashMap<>();
                // The comment count is stored as a String, while numberLikes below is stored as an
                // Integer.
                pageInfoMap.put("numberOfComments", Integer.toString(discussionPage.getComments().size()));
                pageInfoMap.put("pageURL", discussionPage.getUrlPath());
                pageInfoMap.put("numberLikes", likeManager.getLikes(discussionPage).size());
                pageInfoMap.put("pageLabels", discussionPage.getLabels());
                pageInfoMap.put("pageTitle", discussionPage.getTitle());
                // creationDateTime holds epoch milliseconds, for numeric sorting, while
                // creationDate holds the Date itself.
                pageInfoMap.put("creationDateTime", discussionPage.getCreationDate().getTime());
                pageInfoMap.put("creationDate", discussionPage.getCreationDate());
                pageInfoMap.put("formattedCreationDate", dateFormat.format(discussionPage.getCreationDate()));
                pageInfoMap.put("idAsString", discussionPage.getIdAsString());
                pageInfoMap.put("creator", discussionPage.getCreator());
                pageInfoMap.put("comments", discussionPage.getComments());
                pageInfoMap.put("bodyAsStringWithoutMarkup", discussionPage.getBodyAsStringWithoutMarkup());
                pageInfoMap.put("spaceKey", discussionPage.getSpaceKey());
                discussionPageMetadataMap.put(Long.toString(pageId.longValue()), pageInfoMap);
            }
        }
        return discussionPageMetadataMap;
    }

}
