/*
 * Applies one notification value to every discussion category of a space. execute reads
 * newNotification and spaceKey and checks that the user may administer the space. It then sets the
 * value on each category the DAO returns and saves each one separately. It returns "success" after
 * the loop, and "notpermitted" when the check fails.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * Action qui permet d'ajouter ou supprimer une notification pour toutes les catégories d'un espace donné
 * 
 */
public class EditAllCategoriesNotification extends AbstractSpaceAction {

	private static final long serialVersionUID = 1L;
	public String spaceID;
	
	@Autowired
	private CategoryDAO categoryDAO;
	
	public EditAllCategoriesNotification() {
	
	}
	
	@Override
	public String execute() throws Exception{
	
		// Récupération des paramètres
		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		String notificationStatus = request.getParameter("newNotification");
		this.spaceID = request.getParameter("spaceKey");

		// Vérification des droits
   	 	if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, spaceManager.getSpace(this.spaceID))) {
			
    		// An empty result skips the loop and still returns "success".
    		List<DiscussionCategory> categories = categoryDAO.getAllForSpaceKey(this.spaceID, DiscussionCategory.class);
    		
    		// Ajout ou suppression de notification
    		for (DiscussionCategory category : categories) {
   				
   				// The value is passed as given to each category, so a missing parameter passes
   				// null to every setNotification call.
   				category.setNotification(notificationStatus); 
   				// Saved inside the loop, so there is one save per category rather than a single
   				// batch.
   				category.save();
   				
    		}
			
    		return "success";
    		
		}
			
		return "notpermitted";
	 
	}

	public String getSpaceID() {
		return this.spaceID;
	}
	
}
