/*
 * Prepares the values a comment view needs for a page's discussion: a link back to the page, a
 * marker telling whether the current user may edit the page, and the accepted comment IDs joined
 * with dashes. execute reads the baseUrl and question request parameters, looks up the page and
 * its discussion, and fills fields that the three getters then expose. The getters only return
 * meaningful values after execute has run; before that they return the field defaults.
 */
package fr.lanrotec.confluence.plugins.discussion.actions;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadOnlyAccessAllowed
public class InjectActionComment extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(InjectActionComment.class);
	private String baseUrl;
	private String urlPath;
	private String lien;
	/**
	 * Stays "#2" unless a discussion exists for the page and the user holds EDIT permission on it;
	 * execute never sets it back, so it can only change from "#2" to "#1".
	 */
	private String resultTestUser = "#2";
	/**
	 * Stays empty when no page ID is given, when no discussion exists, or when the discussion has
	 * no resolved comment IDs.
	 */
	private String qaCommentsAcceptedString = "";
	private PageManager pageManager;
	private DiscussionDAO discussionDAO;
	
	/**
	 * Constructor
	 * @param pageManager
	 * @param discussionDAO
	 */
	public InjectActionComment(PageManager pageManager, DiscussionDAO discussionDAO) {
		
		this.pageManager = pageManager;
		this.discussionDAO = discussionDAO;
		
	}

	@Override
	public final String execute() throws Exception{
		
		// Récupération de la requête HTTP et de l'user
		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		
		// Récupération des paramètres de la discussion
		this.baseUrl = request.getParameter("baseUrl");
		String pageId = request.getParameter("question");
		// Built before the null check, so with no question parameter the path ends in
		// "pageId=null" and the link is still assembled below.
		this.urlPath = "/pages/viewpage.action?pageId=" + pageId;
		
		if (pageId != null) {
			
			// Long.valueOf throws NumberFormatException for a non-numeric question parameter, so
			// only numeric IDs reach the page and discussion lookups.
			Page currentPage = pageManager.getPage(Long.valueOf(pageId));
			Discussion discussion = discussionDAO.getDiscussionForPageId(Long.valueOf(pageId));
			
			if (discussion != null) {
				
				// Vérification des droits de l'user
				if (permissionManager.hasPermission(currentUser, Permission.EDIT, currentPage))
					resultTestUser = "#1";
				
				// Traitement des commentaires acceptés
				if (discussion.getResolvedCommentsId() != null) {
					
					// Splitting on commas and joining with dashes turns "12,34" into "12-34"; the
					// next line then makes it "12-34-".
					qaCommentsAcceptedString = StringUtils.join(discussion.getResolvedCommentsId().split(","), "-");
					qaCommentsAcceptedString = qaCommentsAcceptedString + "-"; // Permet de repérer le dernier ID
					
				}
				
			}
			
		}
		
		// Assembled whether or not a discussion was found, so the link targets the requested page
		// in every case.
		this.lien = this.baseUrl + urlPath;
		return "success";
		
	}
	
	/**
	 * Retourne l'url de l'action demandée
	 * @return
	 */
	public String getLien() {
		
		return lien;
		
	}
	
	/**
	 * Retourne "#1" si l'utilisateur peut modifier la page, "#2" sinon
	 * @return
	 */
	public String getResultTestUser() {
		
		return resultTestUser;
		
	}
	
	public String getQaCommentsAcceptedString() {
		
		return qaCommentsAcceptedString;
		
	}

}
