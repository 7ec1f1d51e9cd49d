/*
 * Loads the discussion administration page of a space for its administrators. execute reads the
 * key parameter. When it is non-empty and the user holds ADMINISTER on that space, it fetches
 * every category of the space, maps all of them to DTOs, and builds a separate, filtered list of
 * category names. It then reads the page size and the combined notification status. It returns
 * "input" to render the page, or "notpermitted" when the key is missing or empty or the check
 * fails; the getters then return null, false or an empty list.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.CategoryUtils;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoryDTO;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers.DiscussionCategoryMapper;
import fr.lanrotec.confluence.plugins.discussion.utils.PaginationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * Action affichant la page d'administration des discussions d'un espace
 * 
 */
public class AdminDiscussion extends AbstractSpaceAction {

	private static final long serialVersionUID = 1L;
	
	private static final String NOTPERMITTED = "notpermitted";
	
	private SpaceManager spaceManager;

	private Integer pageSize; // Taille des lots de discussions à afficher
	private List<DiscussionCategoryDTO> categories;
	public String spaceKey;
	@Autowired
	private CategoryDAO categoryDAO;
	
	@Autowired
	private DiscussionDAO discussionDAO;
	
	private PageManager pageManager;
	
	private boolean notificationStatus;
	
	/**
	 * Starts empty and is only appended to, so after a permitted execute it holds names in the
	 * order the DAO returned the categories.
	 */
	private List<String> categoriesList = new ArrayList<>();
	
	/**
	 * Constructeur
	 */
	public AdminDiscussion(SpaceManager spaceManager, PageManager pageManager) {
		
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
		
	}

	@Override
	public final String execute() throws Exception{
	
		final HttpServletRequest request = ServletContextThreadLocal.getRequest();
		
		// Récupération de l'espace depuis les paramètres de la requête
		this.spaceKey = request.getParameter("key"); 
		
		// Vérification des droits
		if (this.spaceKey != null && !this.spaceKey.isEmpty()) {
			
			if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, this.spaceManager.getSpace(this.spaceKey))) {
				
				List<DiscussionCategory> categoriesAO = this.categoryDAO.getAllForSpaceKey(this.spaceKey, DiscussionCategory.class);
				// Every category becomes a DTO, unlike categoriesList below, which leaves some
				// names out.
				this.categories = categoriesAO.stream().map(DiscussionCategoryMapper::convertDiscussionCategoryToDiscussionCategoryDTO).collect(Collectors.toList());
				
				for(DiscussionCategory c : categoriesAO) {
					
					// A name is listed when the category has discussions, when no page has that
					// title, or when the same-titled page carries the category label below.
					boolean found = this.discussionDAO.isExistingDiscussionWithCategory(this.spaceKey, c);
					// Looks for a page in the space whose title equals the category name.
					Page page = this.pageManager.getPage(this.spaceKey, c.getName());
					
					// Stays false when no page has the category's name or when that page lacks the
					// label checked below.
					boolean isPageCategory = false;
					
					if (page != null) {
						
						List<Label> labels = page.getLabels();
					
						if (labels != null) {
							
							for (Label label : labels) {
								
								// A page carrying this label counts as the category's own page,
								// and the loop stops at the first match.
								if (label.getName().equals("discussion-category-page")) {
									
									isPageCategory = true; 
									break;
									
								}
								
							}
							
						}
						
					}
					
					// Une catégorie dont le nom est pris par une page ordinaire sans discussion est ignorée
					if (found || page == null || (!found && isPageCategory))
						this.categoriesList.add(c.getName());
					
				}
				
				// Read per space key, so each space can have its own page size.
				this.pageSize = PaginationUtils.getDiscussionListPageSize(this.spaceKey); // Récupération du nombre de discussions à afficher
				// Computed over all categories, including those left out of categoriesList.
				this.notificationStatus = CategoryUtils.notificationStatusForAll(categoriesAO); // Récupération du statut des notifications de la liste de catégories
				
				return "input";
				
			}
			
		}
		
		return NOTPERMITTED;
		
	}
	
	public Integer getPageSize() {
		
		return pageSize;
		
	}

	public List<DiscussionCategoryDTO> getCategories() {
		
		return categories;
		
	}
	
	public String getSpaceKey() {
		
		return this.spaceKey;
		
	}
	
	public boolean getNotificationStatus() {
		
		return this.notificationStatus;
		
	}
	
	public List<String> getCategoriesList() {
		
		return this.categoriesList;
		
	}
	
	public void setCategoriesList(List<String> categoriesList) {
		
		this.categoriesList = categoriesList;
		
	}

}
