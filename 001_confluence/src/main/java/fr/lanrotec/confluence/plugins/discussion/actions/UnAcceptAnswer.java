/*
 * Removes one comment ID from a discussion's list of accepted answers. execute reads pageId and
 * commentId. When the discussion exists and the user can edit the page, it copies the resolved IDs
 * into a mutable list, drops the first entry equal to commentId and writes the rest back
 * comma-joined. When no accepted ID remains, the resolved IDs are cleared and the status returns
 * to IN_DISCUSS. The discussion is then saved, and a redirect link to the page is stored for
 * getLien.
 */
package fr.lanrotec.confluence.plugins.discussion.actions;

import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionStatus;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnAcceptAnswer extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;
	private String lien;
	private static final Logger log = LoggerFactory.getLogger(UnAcceptAnswer.class);
	private DiscussionDAO discussionDAO;
	private final HostApplication hostApplication;
	private final PageManager pageManager;

	/**
	 * Constructor
	 * @param discussionDAO
	 */
	public UnAcceptAnswer(DiscussionDAO discussionDAO, final HostApplication hostApplication, final PageManager pageManager) {
		
		this.discussionDAO = discussionDAO;
		this.hostApplication = hostApplication;
		this.pageManager = pageManager;
		
	}

	@Override
	public final String execute() throws Exception {
		
		final HttpServletRequest request = ServletContextThreadLocal.getRequest();
		
		String pageId= request.getParameter("pageId");
		String commentId = request.getParameter("commentId");
		
		log.debug("\n\nSuppression du commentaire d'ID " + commentId);
		
		Discussion discussion = this.discussionDAO.getDiscussionForPageId(Long.valueOf(pageId));
		
		if (discussion != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT,
				this.pageManager.getPage(Long.valueOf(pageId)))) {
			
			// new LinkedList copies the IDs, so remove works on this list rather than on the one
			// DiscussionUtils returned.
			List<String> commentsIdList = new LinkedList<String>(DiscussionUtils.getResolvedCommentsIdsAsList(discussion));
			
			if (commentsIdList.size() > 0) {
				
				Iterator<String> it = commentsIdList.iterator();
				
				boolean commentIdFound = false;
				// The flag ends the loop right after the removal, so the iterator is not advanced
				// again over the list that was just changed; only the first matching ID is removed
				// and any duplicates stay.
				while (!commentIdFound && it.hasNext()) {
					
					String aCommentId = it.next();
					// commentId is dereferenced here, so a request without commentId throws
					// NullPointerException once the list has entries.
					if (commentId.equals(aCommentId)) {
						
						commentIdFound = true;
						commentsIdList.remove(aCommentId);
						
					}
					
				}
				
				// For resolved IDs "12,34,56" and commentId "34" this stores "12,56"; when
				// commentId is not in the list, the same IDs are written back unchanged.
				discussion.setResolvedCommentsId(StringUtils.join(commentsIdList, ","));
				
			}
			
			// Also true when the list was empty from the start, so such a discussion is still
			// reset to IN_DISCUSS and saved. Removing the last ID, for example "34" from "34",
			// first stores an empty string above and then null here.
			if (commentsIdList.size() == 0) {
				
				discussion.setResolvedCommentsId(null);
				discussion.setStatus(DiscussionStatus.IN_DISCUSS);
				
			}
			
			discussion.save();
			
		}
		
		this.lien = this.hostApplication.getBaseUrl().toString() + "/pages/viewpage.action?pageId=" + pageId;
		return "success";
		
	}
	
	/**
	 * Retourne l'URL de redirection
	 * @return
	 */
	public String getLien() {
		
		return lien;
		
	}

}
