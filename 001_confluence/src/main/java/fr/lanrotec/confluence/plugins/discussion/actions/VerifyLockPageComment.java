/*
 * Reports whether a page's discussion is archived, as the string "!true" or "!false" that
 * getPageLock reads after execute runs. The discussion DAO is field-injected by Spring and queried
 * with the question request parameter.
 */
package fr.lanrotec.confluence.plugins.discussion.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class VerifyLockPageComment extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;
    public String pageLocked;
  
    @Autowired
    private DiscussionDAO discussionDAO;

	@Override
	public final String execute() throws Exception{
		
		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		String pageId = request.getParameter("question");
		
		// A missing or non-numeric question parameter makes Long.valueOf throw
		// NumberFormatException.
		Discussion discussion = this.discussionDAO.getDiscussionForPageId(Long.valueOf(pageId));
		
		// Only an existing, archived discussion gives "!true"; a page with no discussion reads the
		// same as an open one.
		if (discussion == null)
			this.pageLocked = "!false";
		else if (discussion.isArchived())
			this.pageLocked = "!true";
		else 
			this.pageLocked = "!false";
		
		return "success";
		
	}
	
	public String getPageLock(){
		return pageLocked;
	}

}
