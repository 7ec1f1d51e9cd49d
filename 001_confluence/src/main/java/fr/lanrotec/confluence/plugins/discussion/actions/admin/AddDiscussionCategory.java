/*
 * Creates a discussion category in a space from a submitted form, and reports through a numeric
 * error code why creation was refused. In read-only access mode execute does nothing and returns
 * null. Otherwise it requires ADMINISTER on the space and the name, color and managers fields
 * present. It then validates, in this order, the color, an empty name, a name already used by a
 * category or page title, and special characters. Only a non-null result from
 * CategoryUtils.createCategory returns "success"; every other outcome returns "input", with
 * errorCode read through getErrorCode.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.CategoryUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * Action permettant de créer une nouvelle catégorie de discussion
 * 
 */
public class AddDiscussionCategory extends AbstractSpaceAction {

	private static final long serialVersionUID = 1L;
	@Autowired
	private CategoryDAO categoryDAO;
	private String spaceKey;
	/**
	 * Values set by execute: 0 none, also left when permission or a field is missing; 1 name
	 * taken; 2 bad color; 3 empty name; 5 special character.
	 */
	public int errorCode = 0;
	
	private PageManager pageManager;
	private SpacePermissionManager spacePermissionManager;
	/**
	 * Matched as substrings, so a name such as "Q&A" is refused, while hyphens, slashes and spaces
	 * are allowed.
	 */
	private String[] specialCharacters = {"!","#","&","(",")","*",",",".",";",":","<",">","?","@","[","]","^"};
	
	/**
	 * Constructeur
	 */
	public AddDiscussionCategory(PageManager pageManager, SpacePermissionManager spacePermissionManager) {
		
		this.spacePermissionManager = spacePermissionManager;
		this.pageManager = pageManager;
	
	}
	
	@Override
	public final String execute() throws Exception{
	
		if (!this.accessModeService.isReadOnlyAccessModeEnabled()) {
			
			// Récupération des paramètres
			HttpServletRequest request = ServletContextThreadLocal.getRequest();
			
			this.spaceKey = request.getParameter("key"); // Espace sur lequel on souhaite créer une catégorie
			String name = request.getParameter("categoryName");
			String color = request.getParameter("categoryColor");
			String managers = request.getParameter("categoryManagers");
			// Only the exact value "on" enables notifications; an absent checkbox or any other
			// value gives "off".
			String notification = "off";
			if (request.getParameter("categoryNotification") != null && request.getParameter("categoryNotification").equals("on"))
				notification = "on";
			
			// Vérification des droits d'administration de l'espace
	   	 	if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, this.spaceManager.getSpace(this.spaceKey)) && name != null && color != null && managers != null) {
				
				// The color is checked before the name, so a form with both a bad color and an
				// empty name reports 2.
				if (!isValid(color)) {
					
					errorCode = 2;
					
				} else if (name.isEmpty()) {
					
					errorCode = 3;
					
				} else if (!this.categoryDAO.isCategoryNameAvailable(name, this.spaceKey) || this.pageManager.getPage(this.spaceKey, name) != null) {
					
					errorCode = 1;
					
				} else {
					
					if (this.containsSpecialCharacters(name)) {
						
						errorCode = 5;
						
					} else { // Création de la catégorie
						
						DiscussionCategory category = CategoryUtils.createCategory(categoryDAO, this.spaceKey, name, color, managers, notification);
						// A null result falls through to "input" with errorCode still 0.
						if (category != null) {
							
							return "success";
							
						}
						
					}
					
				}
				
			}
			
			return "input";
			
		}
		
		return null;
	
	}
	
	/**
	 * Indique si le nom de catégorie contient des caractères spéciaux
	 * @param categoryName
	 * @return
	 */
	private boolean containsSpecialCharacters(String categoryName) {
		
		// Returns at the first listed character found in the name, so the order of the array only
		// affects speed.
		for (int i = 0 ; i < this.specialCharacters.length ; i++ ) {
			
			if (categoryName.contains(this.specialCharacters[i])) {
				
				return true;
				
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Indique si le code couleur est un code hexadécimal à 3 ou 6 chiffres
	 * @param colorCode
	 * @return
	 */
	public static boolean isValid(String colorCode) {
		
	    // Accepts exactly 3 or 6 hex digits with no leading '#': "1a2B3c" and "fff" match, "#fff"
	    // and "abcd" do not. Pattern.matcher throws NullPointerException on null, which execute
	    // avoids by checking color for null first.
	    String HEX_WEBCOLOR_PATTERN = "^([a-fA-F0-9]{6}|[a-fA-F0-9]{3})$"; // Expression regulière indiquant le format de la couleur
	    Pattern pattern = Pattern.compile(HEX_WEBCOLOR_PATTERN);
	    Matcher matcher = pattern.matcher(colorCode);
	  	    
	    return matcher.matches();
	    
	}
	
	public String getSpaceKey() {
		
		return spaceKey;
		
	}

	public void setSpaceKey(String spaceKey) {
		
		this.spaceKey = spaceKey;
		
	}
	
	public int getErrorCode() {
		
		return this.errorCode;
		
	}
	
}
