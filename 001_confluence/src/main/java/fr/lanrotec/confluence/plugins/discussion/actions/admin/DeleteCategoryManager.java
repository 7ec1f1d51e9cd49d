/*
 * Removes one manager from a discussion category of a space, for space administrators. execute
 * reads categoryId, managerToRemove and spaceKey, checks ADMINISTER on the space and loads the
 * category. It then passes the category to CategoryUtils.deleteCategoryManager and saves it. It
 * returns "success" only when the category exists and a non-empty manager was given; a failed
 * check, an unknown category or a blank manager returns "input" without saving.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.CategoryUtils;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * Action qui permet de supprimer un manager d'une catégorie donnée
 * 
 */
public class DeleteCategoryManager extends AbstractSpaceAction {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(DeleteCategoryManager.class);
	@Autowired
	private CategoryDAO categoryDAO;
	/**
	 * Stays null unless the permission check passed and the ID resolved to a category of this
	 * space.
	 */
	private DiscussionCategory category;
	private String spaceKey;

	/**
	 * Constructeur
	 */
	public DeleteCategoryManager() {
	}
	
	
	@Override
	public String execute() throws Exception{		

		// Récupération des paramètres
		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		
		String categoryId = request.getParameter("categoryId");
		String managerToRemove = request.getParameter("managerToRemove");
		this.spaceKey = request.getParameter("spaceKey");


		// Vérification des droits d'administration de l'espace
   	 	if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, spaceManager.getSpace(this.spaceKey))) {
			
			
			// Integer.parseInt runs only after the permission check and throws
			// NumberFormatException for a missing or non-numeric categoryId.
			category = categoryDAO.getCategoryForId(Integer.parseInt(categoryId), this.spaceKey);
			
			// Suppression du manager
			if (category != null && managerToRemove != null && !managerToRemove.isEmpty()) {
				
				// The save that follows stores the category after this change, and execute reports
				// "success" only on this path.
				CategoryUtils.deleteCategoryManager(this.category, managerToRemove);
				
				// Sauvegarde de la catégorie
				category.save();
				return "success";
				
			}
			
		}
			
		return "input";
	 
	}

	public DiscussionCategory getCategory(){
		return category;
	}
	
	public String getSpaceKey() {
		return this.spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

}
