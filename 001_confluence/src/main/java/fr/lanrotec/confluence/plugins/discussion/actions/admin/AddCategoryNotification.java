/*
 * Sets the notification value of one discussion category in a space to what the newNotification
 * parameter carries, for space administrators only. execute reads categoryId, newNotification and
 * spaceKey, checks ADMINISTER on the space, then loads the category through the DAO and saves it
 * with the new value. It returns "success" in every case, even when permission fails or the
 * category is not found; getCategory then returns null.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * Action qui permet d'ajouter ou supprimer une notification sur une catégorie donnée
 * 
 */
public class AddCategoryNotification extends AbstractSpaceAction {

	private static final long serialVersionUID = 1L;
	private String spaceKey;
	@Autowired
	private CategoryDAO categoryDAO;
		
	// Catégorie dont on manipule les notifications
	private DiscussionCategory category;

	public AddCategoryNotification() {
	
	}
	
	public String execute() throws Exception{
	
		// Récupération des paramètres
		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		
		String categoryId = request.getParameter("categoryId");
		String notificationStatus = request.getParameter("newNotification");
		this.spaceKey = request.getParameter("spaceKey");


		// Vérification des droits d'administration de l'espace
   	 	if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, spaceManager.getSpace(this.spaceKey))) {
			
			
			// Integer.parseInt runs only after the permission check and throws
			// NumberFormatException for a missing or non-numeric categoryId.
			category = categoryDAO.getCategoryForId(Integer.parseInt(categoryId), this.spaceKey);
			
			// Ajout ou suppression de notification
			if (category != null) {
				
				// The parameter is stored as given, with no check of its value, and is null when
				// absent.
				category.setNotification(notificationStatus);
				category.save();
				
			}
			
			
		}
		
		return "success";
	
	}
	
	public DiscussionCategory getCategory(){
		return category;
	}
	
	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
	

}
