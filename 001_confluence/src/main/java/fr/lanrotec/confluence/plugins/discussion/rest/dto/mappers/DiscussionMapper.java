/*
 * Converts a Discussion entity into two views. The first is a REST DTO built purely from entity
 * fields, with the category handed to DiscussionCategoryMapper. The second is a dashboard element
 * that also loads the discussion's Confluence page, through the container's pageManager, to get
 * its title, body, labels and comment count. Both methods return null for a null discussion, and
 * the dashboard method also returns null when no page is found.
 */
package fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.spring.container.ContainerManager;

import fr.lanrotec.confluence.plugins.discussion.dashboard.model.DiscussionDashboardElementInfos;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoryDTO;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionDTO;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

public final class DiscussionMapper {

  private DiscussionMapper() {
    super();
  }

  /**
   * Null gives null. When the discussion has no category, the DTO's category is left unset.
   */
  public static DiscussionDTO convertDiscussionToDiscussionDTO(Discussion discussion) {
    if (discussion != null) {
      DiscussionDTO discussionDTO = new DiscussionDTO();
      discussionDTO.setPageId(discussion.getPageId());
      discussionDTO.setSpaceKey(discussion.getSpaceKey());
      discussionDTO.setCreator(discussion.getCreator());
      discussionDTO.setCreationDate(discussion.getCreationDate());
      discussionDTO.setType(discussion.getType());
      discussionDTO.setArchived(discussion.isArchived());
      discussionDTO.setArchived(discussion.isArchived());
      discussionDTO.setStatus(discussion.getStatus());
      discussionDTO.setLikes(discussion.getLikes());
      discussionDTO.setViews(discussion.getViews());
      discussionDTO.setResolvedCommentsId(discussion.getResolvedCommentsId());
      if (discussion.getCategory() != null) {
        DiscussionCategoryDTO categoryDTO =
            DiscussionCategoryMapper.convertDiscussionCategoryToDiscussionCategoryDTO(discussion.getCategory());
        discussionDTO.setCategory(categoryDTO);
      }
      return discussionDTO;
    } else {
      return null;
    }
  }

  /**
   * getPageId must be non-null, because it is unboxed with longValue before the page lookup.
   */
  public static DiscussionDashboardElementInfos convertDiscussionToDiscussionDashboardElementInfos(
      Discussion discussion) {
    if (discussion == null) {
      return null;
    }
    // The page manager is fetched from the Spring container on every call rather than injected.
    PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
    Page discussionPage = pageManager.getPage(discussion.getPageId().longValue());
    // A page id with no matching page gives null, so callers must skip null results.
    if (discussion != null && discussionPage != null) {
      // The title is HTML-escaped with escapeHtml4, so "A & B" becomes "A &amp; B". The status
      // goes in as its enum name, or null, and the category name and colour are null when there is
      // no category.
      DiscussionDashboardElementInfos discussionDashboardElementInfos =
          new DiscussionDashboardElementInfos(StringEscapeUtils.escapeHtml4(discussionPage.getTitle()),
              discussion.getCreationDate(), discussion.getPageId(),
              discussion.getStatus() != null ? discussion.getStatus().name() : null, discussion.getViews(),
              discussion.isArchived(),
              (discussion.getCategory() != null) ? discussion.getCategory().getName() : null,
              (discussion.getCategory() != null) ? discussion.getCategory().getColor() : null,
              discussion.getCreator(), discussion.getSpaceKey());
      // The body is set from getBodyAsString with no escaping applied.
      discussionDashboardElementInfos.setDiscussionBody(discussionPage.getBodyAsString());
      List<Label> labels = discussionPage.getLabels();
      // Label names are collected into a Set, so duplicate names collapse and order is not kept.
      Set<String> labelNames = labels.stream().map(Label::getName).collect(Collectors.toSet());
      discussionDashboardElementInfos.setDiscussionLabelsNames(labelNames);
      // The comment count is the size of the page's comment list at the time of the call.
      discussionDashboardElementInfos.setDiscussionCommentCount(discussionPage.getComments().size());
      return discussionDashboardElementInfos;
    } else {
      return null;
    }
  }
}
