/*
 * Reopens an archived discussion. execute reads the pageId parameter and loads the page's
 * discussion. When that discussion exists and the current user has EDIT permission on the page, it
 * clears the archived flag and saves; otherwise nothing changes. Whenever execute returns, it has
 * stored a redirect link to the page, built from the host application's base URL, which getLien
 * returns.
 */
package fr.lanrotec.confluence.plugins.discussion.actions;

import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;

import javax.servlet.http.HttpServletRequest;

@ReadOnlyAccessBlocked
public class MakeDiscussionOpen extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;
	private DiscussionDAO discussionDAO;
	private String lien;
	private final HostApplication hostApplication;
	private final PageManager pageManager;

	/**
	 * Constructor
	 * @param discussionDAO
	 */
	public MakeDiscussionOpen(DiscussionDAO discussionDAO, final HostApplication hostApplication, final PageManager pageManager) {
		
		this.discussionDAO = discussionDAO;
		this.hostApplication = hostApplication;
		this.pageManager = pageManager;
		
	}

	@Override
	public final String execute() throws Exception {

		final HttpServletRequest request = ServletContextThreadLocal.getRequest();
		String pageId = request.getParameter("pageId");
		
		// A missing or non-numeric pageId makes Long.valueOf throw NumberFormatException before
		// anything else runs.
		final Discussion discussion = this.discussionDAO.getDiscussionForPageId(Long.valueOf(pageId));
		
		// Because of short-circuit evaluation, the page is loaded for the EDIT check only when a
		// discussion was found.
		if (discussion != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT,
				this.pageManager.getPage(Long.valueOf(pageId)))) {
			
			discussion.setArchived(false);
			discussion.save();
			
		}
		
		// For pageId 42 the link is the base URL followed by "/pages/viewpage.action?pageId=42",
		// whether or not the flag was changed.
		this.lien = this.hostApplication.getBaseUrl().toString() + "/pages/viewpage.action?pageId=" + pageId;
		return "success";
		
	}
	
	/**
	 * Retourne l'url de redirection
	 * @return
	 */
	public String getLien() {
		
		return this.lien;
		
	}

}
