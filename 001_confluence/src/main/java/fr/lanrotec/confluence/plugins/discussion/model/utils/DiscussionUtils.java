/*
 * Static helpers that link a discussion record to its Confluence page. They collect the resolved
 * and latest comments for each discussion, keep the id of a space's discussion index page in
 * Bandana under the key discussionIndexPageId, and move discussion pages between category parents.
 * Most category changes run in one order: remove the old marker label from the page, update and
 * save the discussion, add the new label and reparent the page through
 * moveDiscussionUnderNewCategory, then rebuild the page's edit restrictions from the category
 * managers, the page creator and the space admins. Every service is fetched from the Spring
 * container inside each call, so the class holds no state besides its logger.
 */
package fr.lanrotec.confluence.plugins.discussion.model.utils;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.LabelUtil;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;

import fr.lanrotec.confluence.plugins.api.util.SPGUserUtils;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiscussionUtils {
    /**
     * Marks discussion pages that have no category. The move-to-uncategorized methods add it, and
     * the change-category methods remove it when the discussion had no previous category.
     */
    public static final String NO_CATEGORY_DISCUSSION_LABEL = "uncategorized-discussion";
    private static final Logger log = LoggerFactory.getLogger(DiscussionUtils.class);

    /**
     * Splits the stored comma-separated id string into a new mutable list, so "12,34" gives ["12",
     * "34"]. A null discussion or a null id string gives an empty list rather than null.
     */
    public static List<String> getResolvedCommentsIdsAsList(Discussion discussion) {
        List<String> commentsIdList = new ArrayList<String>();
        if (discussion != null) {
            String resolvedCommentsIdsString = discussion.getResolvedCommentsId();
            if (resolvedCommentsIdsString != null) {
                commentsIdList.addAll(Arrays.asList(resolvedCommentsIdsString.split(",")));
            }
        }
        return commentsIdList;
    }

    public static Map<String, Comment> buildLastCommentMapForDiscussions(List<Discussion> discussionList) {
        CommentManager commentManager = (CommentManager) ContainerManager.getComponent("commentManager");
        Map<String, Comment> allLastComment = new HashMap<String, Comment>();
        if (discussionList != null) {
            for (Discussion discussionItem : discussionList) {
                // new Date(0) is the epoch timestamp, passed as the date argument of the comment
                // lookup.
                List<Comment> commentList = commentManager.getPageComments(discussionItem.getPageId(), new Date(0));
                if (commentList != null && commentList.size() > 0) {
                    Comment lastComment = commentList.get(0);
                    for (Comment comment : commentList) {
                        // Because the test is >=, a tie goes to the later element: of two comments
                        // modified at the same instant, the one further down the list wins. The
                        // first element is compared with itself, which simply keeps it.
                        if (comment.getLastModificationDate().compareTo(lastComment.getLastModificationDate()) >= 0) {
                            lastComment = comment;
                        }
                    }
                    // A discussion with no comments gets no entry, so a map lookup by its page id
                    // returns null.
                    allLastComment.put(discussionItem.getPageId().toString(), lastComment);
                }
            }
        }

        return allLastComment;
    }

    public static Map<String, Comment> buildLastResolvedCommentMapForDiscussions(List<Discussion> discussionList) {
        CommentManager commentManager = (CommentManager) ContainerManager.getComponent("commentManager");
        Map<String, Comment> allLastResolvedComment = new HashMap<String, Comment>();
        if (discussionList != null) {
            for (Discussion discussionItem : discussionList) {
                if (discussionItem.getResolvedCommentsId() != null) {
                    // The last id in the stored string is taken as the latest resolved comment, so
                    // the order of the ids matters: for "12,34", comment 34 is mapped.
                    String[] resolvedCommentsIdList = discussionItem.getResolvedCommentsId().split(",");
                    try {
                        if (resolvedCommentsIdList != null && resolvedCommentsIdList.length > 0) {
                            allLastResolvedComment.put(discussionItem.getPageId().toString(), (commentManager.getComment(Long.valueOf(resolvedCommentsIdList[resolvedCommentsIdList.length - 1]))));
                        }
                    } catch (Exception e) {
                        log.error("Error when setting last resolved comment", e);
                    }
                }
            }
        }
        return allLastResolvedComment;
    }

    public static Page getDiscussionSpaceIndex(String spaceKey) {
        BandanaManager bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");

        // The index page id is kept per space key. With no stored entry the method returns null
        // and makes no page lookup.
        Long indexPageId = (Long) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), "discussionIndexPageId");
        if (indexPageId == null) {
            return null;
        } else {
            return pageManager.getPage(indexPageId.longValue());
        }

    }

    public static void setDiscussionSpaceIndex(String spaceKey, Page page) {
        BandanaManager bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");

        // A failure while setting restrictions is only logged, so the index id below is still
        // stored when the permissions could not be applied.
        try {
            // Here the index is modifyable by space administrators only
            @SuppressWarnings("unchecked")
            List<User> spaceAdmins = spaceManager.getSpaceAdmins(page.getSpace());

            List<String> usernames = new LinkedList<String>();
            for (User user : spaceAdmins) {
                usernames.add(user.getName());
            }
            CategoryUtils.setEditPermissionForPage(page, usernames, null);
        } catch (Exception e) {
            log.error("Error while setting edit restriction for index page ", e);
        }

        // The value is stored as a primitive long, which boxes to Long; getDiscussionSpaceIndex
        // casts the stored value back to Long.
        long indexPageId = page.getId();
        bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), "discussionIndexPageId", indexPageId);
    }

    public static void deleteDiscussionSpaceIndex(String spaceKey) {
        BandanaManager bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        // Only the Bandana entry is removed; the index page itself is left as it is.
        bandanaManager.removeValue(new ConfluenceBandanaContext(spaceKey), "discussionIndexPageId");
    }

    public static String generateDiscussionPageLabelForCategory(DiscussionCategory category) {
        if (category == null) return null;
        // For a category whose label is "news" this returns "discussion-news". The move methods
        // remove the old label by building this same string again, so a change here must apply to
        // both adding and removing.
        return ("discussion-" + category.getLabel());
    }

    /**
     * The editor list is built in this order: category managers, then the page creator, then every
     * space admin. The list is handed to CategoryUtils.setEditPermissionForPage, and duplicates
     * between these groups are not removed. A null manager list leaves only the creator and the
     * admins.
     */
    public static void propagateEditRestrictionsToDiscussionPage(Discussion discussion, List<String> categoryManagers) throws EntityException {
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");

        Page discussionPage = pageManager.getPage(discussion.getPageId().longValue());
        System.out.println("******************** DISCUSSION PAGE: " + discussionPage.getTitle());
        List<String> discussionEditors = new LinkedList<String>();

        if (categoryManagers != null) {
            // The managers are copied so that adding the creator and the admins does not change
            // the caller's list.
            discussionEditors = new LinkedList<String>(categoryManagers);
        }

        discussionEditors.add(SPGUserUtils.getPageCreatorName(discussionPage));

        @SuppressWarnings("unchecked")
        List<User> spaceAdmins = spaceManager.getSpaceAdmins(discussionPage.getSpace());
        for (User user : spaceAdmins) {
            discussionEditors.add(user.getName());
        }

        try {
            CategoryUtils.setEditPermissionForPage(discussionPage, discussionEditors, null);
        } catch (Exception e) {
            // A failure to apply the restrictions is logged with the page title, and the caller
            // goes on.
            log.error("Error while setting edit restriction for discussion page " + discussionPage.getTitle(), e);
        }
    }

    public static void propagateEditRestrictionsToDiscussionPage(Discussion discussion, DiscussionCategory category) {
        try {
            // The uncategorize methods call this overload with a null category, so the editor list
            // then depends on what getManagersAsList returns for null.
            propagateEditRestrictionsToDiscussionPage(discussion, CategoryUtils.getManagersAsList(category));
        } catch (EntityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the new label, detaches the page from its current parent, then attaches it to the new
     * one. When newCategoryPage is null the page is detached and attached nowhere. Old labels are
     * not removed here, so callers remove them first.
     */
    private static void moveDiscussionUnderNewCategory(Page discussionPage, Page newCategoryPage, String newDiscussionCategoryLabel) {
        LabelManager labelManager = (LabelManager) ContainerManager.getComponent("labelManager");
        LabelUtil.addLabel(newDiscussionCategoryLabel, labelManager, discussionPage);
        Page oldParent = discussionPage.getParent();
        if (oldParent != null) {
            oldParent.removeChild(discussionPage);
        }
        if (newCategoryPage != null) {
            newCategoryPage.addChild(discussionPage);
        }
    }

    /**
     * Removes the discussion from its category.
     * - when performMove is true the page is moved under the Unclassified page
     * - otherwise the page is moved under the space discussion index page
     */
    public static void movePageUnderUncategorizedPage(Discussion discussion, DiscussionCategory oldCategory, boolean performMove) {

        LabelManager labelManager = (LabelManager) ContainerManager.getComponent("labelManager");
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");

        Page discussionPage = pageManager.getPage(discussion.getPageId().longValue());
        // Only the old category label is removed here; the uncategorized label is added later by
        // moveDiscussionUnderNewCategory.
        if (oldCategory != null) {
            labelManager.removeLabel(discussionPage, new Label(DiscussionUtils.generateDiscussionPageLabelForCategory(oldCategory)));
        }

        // The discussion record is saved before any page is moved or relabelled.
        discussion.setCategory(null);
        discussion.save();

        if (performMove) {
            Page unclassifiedPage = CategoryUtils.getOrCreateUnclassifiedPage(discussionPage.getSpaceKey());
            moveDiscussionUnderNewCategory(discussionPage, unclassifiedPage, NO_CATEGORY_DISCUSSION_LABEL);
            // Edit restrictions are rebuilt only in this branch; the index-page branch keeps the
            // page's existing restrictions.
            propagateEditRestrictionsToDiscussionPage(discussion, (DiscussionCategory) null);
        } else {
            Page indexPage = getDiscussionSpaceIndex(discussion.getSpaceKey());
            moveDiscussionUnderNewCategory(discussionPage, indexPage, NO_CATEGORY_DISCUSSION_LABEL);
        }
    }

    public static void movePageUnderUncategorizedPageAndChangeSpace(Discussion discussion, DiscussionCategory oldCategory, String spaceKey) {
        LabelManager labelManager = (LabelManager) ContainerManager.getComponent("labelManager");
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        Page discussionPage = pageManager.getPage(discussion.getPageId().longValue());
        // The Unclassified page is resolved from the page's current space key, not from the new
        // spaceKey given to the discussion below.
        Page unclassifiedPage = CategoryUtils.getOrCreateUnclassifiedPage(discussionPage.getSpaceKey());
        if (oldCategory != null) {
            labelManager.removeLabel(discussionPage, new Label(DiscussionUtils.generateDiscussionPageLabelForCategory(oldCategory)));
        }
        discussion.setCategory(null);
        discussion.setSpaceKey(spaceKey);
        discussion.save();
        moveDiscussionUnderNewCategory(discussionPage, unclassifiedPage, NO_CATEGORY_DISCUSSION_LABEL);
        propagateEditRestrictionsToDiscussionPage(discussion, (DiscussionCategory) null);
    }

    public static void changeDiscussionCategory(Discussion discussion, DiscussionCategory targetCategory, boolean performMove, String indexPrefix) {
        // A null discussion or a null target category makes this method do nothing.
        if (discussion == null || targetCategory == null) return;

        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        LabelManager labelManager = (LabelManager) ContainerManager.getComponent("labelManager");

        DiscussionCategory previousCategory = discussion.getCategory();
        Page discussionPage = pageManager.getPage(discussion.getPageId().longValue());
        // Removes whichever label marked the previous state: the old category label, or the
        // uncategorized label when there was no category.
        if (previousCategory != null) {
            labelManager.removeLabel(discussionPage, new Label(DiscussionUtils.generateDiscussionPageLabelForCategory(previousCategory)));
        } else {
            labelManager.removeLabel(discussionPage, new Label(NO_CATEGORY_DISCUSSION_LABEL));
        }

        discussion.setCategory(targetCategory);
        discussion.save();

        if (performMove) {
            // CategoryUtils looks up, or creates, the category's index page using indexPrefix, and
            // the page is reparented there.
            Long targetParentPageId = CategoryUtils.getOrCreateCategoryIndexPageId(targetCategory, indexPrefix);
            Page targetParent = pageManager.getPage(targetParentPageId.longValue());

            moveDiscussionUnderNewCategory(discussionPage, targetParent, DiscussionUtils.generateDiscussionPageLabelForCategory(targetCategory));
        } else {
            // Without a move the page goes under the space discussion index. If no index is stored
            // for the space, the page is detached and attached nowhere.
            Page indexPage = getDiscussionSpaceIndex(discussion.getSpaceKey());
            moveDiscussionUnderNewCategory(discussionPage, indexPage, DiscussionUtils.generateDiscussionPageLabelForCategory(targetCategory));
        }

        // Edit rights are rebuilt from the target category's managers, plus the creator and the
        // space admins.
        propagateEditRestrictionsToDiscussionPage(discussion, targetCategory);

    }

    public static void changeDiscussionCategoryAndSpace(Discussion discussion, DiscussionCategory targetCategory, boolean performMove, String indexPrefix) {
        if (discussion == null || targetCategory == null) return;

        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        LabelManager labelManager = (LabelManager) ContainerManager.getComponent("labelManager");

        DiscussionCategory previousCategory = discussion.getCategory();
        Page discussionPage = pageManager.getPage(discussion.getPageId().longValue());
        if (previousCategory != null) {
            labelManager.removeLabel(discussionPage, new Label(DiscussionUtils.generateDiscussionPageLabelForCategory(previousCategory)));
        } else {
            labelManager.removeLabel(discussionPage, new Label(NO_CATEGORY_DISCUSSION_LABEL));
        }

        // The discussion takes the target category's space key; this method does not move the page
        // itself to another space.
        discussion.setSpaceKey(targetCategory.getSpaceKey());
        discussion.setCategory(targetCategory);
        discussion.save();
        if (performMove) {
            Long targetParentPageId = CategoryUtils.getOrCreateCategoryIndexPageId(targetCategory, indexPrefix);
            Page targetParent = pageManager.getPage(targetParentPageId.longValue());

            moveDiscussionUnderNewCategory(discussionPage, targetParent, DiscussionUtils.generateDiscussionPageLabelForCategory(targetCategory));
        } else {
            // Without a move the page is only relabelled and keeps its current parent, whereas
            // changeDiscussionCategory reparents it under the space index.
            LabelUtil.addLabel(DiscussionUtils.generateDiscussionPageLabelForCategory(targetCategory), labelManager, discussionPage);
        }

        propagateEditRestrictionsToDiscussionPage(discussion, targetCategory);

    }

}
