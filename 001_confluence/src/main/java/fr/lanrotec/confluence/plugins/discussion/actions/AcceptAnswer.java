/*
 * Web action that marks a comment as the accepted answer of the discussion attached to a page and
 * then hands back a link to that page. It reads pageId and commentId from the current request,
 * loads the discussion through the DAO, and changes it only when both ids are numeric and the
 * current user may edit the page. The comment id is appended to the discussion's comma-separated
 * resolved list, the status becomes RESOLVED and the discussion is saved.
 */
package fr.lanrotec.confluence.plugins.discussion.actions;

import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionStatus;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

@ReadOnlyAccessAllowed
public class AcceptAnswer extends ConfluenceActionSupport {


  private static final long serialVersionUID = 1L;
  private DiscussionDAO discussionDAO;
  private String lien;
  private final HostApplication hostApplication;
  private final PageManager pageManager;

  public AcceptAnswer(final DiscussionDAO discussionDAO, final HostApplication hostApplication, final PageManager pageManager) {
    this.discussionDAO = discussionDAO;
    this.hostApplication = hostApplication;
    this.pageManager = pageManager;
  }

  @Override
  public final String execute() throws Exception {
    HttpServletRequest request = ServletContextThreadLocal.getRequest();
    String pageId = request.getParameter("pageId");
    final String commentId = request.getParameter("commentId");
    // A missing or non-numeric pageId skips the DAO lookup and leaves discussion null, so the
    // update below is skipped.
    Discussion discussion = StringUtils.isNumeric(pageId)
        ? this.discussionDAO.getDiscussionForPageId(Long.valueOf(pageId)) : null;
    // permissionManager is not declared here; it is the field inherited from
    // ConfluenceActionSupport.
    if ((discussion != null) && StringUtils.isNumeric(pageId) && StringUtils.isNumeric(commentId)
        && this.permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT,
            this.pageManager.getPage(Long.valueOf(pageId)))) {
      // The LinkedHashSet keeps the existing order and drops duplicates, so accepting "42" again
      // on "17,42" still stores "17,42".
      Set<String> commentsIdList = new LinkedHashSet<>();
      commentsIdList.addAll(DiscussionUtils.getResolvedCommentsIdsAsList(discussion));
      commentsIdList.add(commentId);
      discussion.setResolvedCommentsId(StringUtils.join(commentsIdList, ","));
      discussion.setStatus(DiscussionStatus.RESOLVED);
      discussion.save();

    }
    // The link is built whether or not the update ran, so the view always gets a target page URL.
    this.lien = hostApplication.getBaseUrl().toString() + "/pages/viewpage.action?pageId=" + pageId;
    return "success";
  }

  public String getLien() {
    return lien;
  }

}
