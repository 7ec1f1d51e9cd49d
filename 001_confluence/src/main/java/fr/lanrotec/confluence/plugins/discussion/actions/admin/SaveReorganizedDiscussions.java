package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.manager.MetadataManager;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.CategoryUtils;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class SaveReorganizedDiscussions extends AbstractSpaceAction {
	
	private static final long serialVersionUID = 1L;

	public static final String DISCUSSION_BLUEPRINT_DEFAULT_LABEL = "discussion-blueprint";
	
	public static final String NO_CATEGORY_DISCUSSION_LABEL = "uncategorized-discussion";
	
	@Autowired
	public DiscussionDAO discussionDAO;
	
	@Autowired
	public CategoryDAO categoryDAO;
	
	@Autowired
	public MetadataManager metadataManager;
	
	/**
     * SpaceManager service to access Confluence Spaces.
     */
    private final transient SpaceManager spaceManager;
    
    /**
     * PageManager service to access Confluence Pages.
     */
    private PageManager pageManager;
    
    /**
     * Page's id of the discussions.
     */
    public String searchIDs = "";
    
    /**
     * Search string.
     */
    public String listCategoriesByName = "";
    
    /**
     * Search string.
     */
    public String listLabelsByName = "";
    
    /**
     * String arrays containing the special characters for name veification 
     * of the discussion category to a maintain.
     */
    private String[] specialCharacters = {"!", "#", "&", "(", ")", "*", ",", ".", ";", ":", "<", ">", "?", "@", "[", "]", "^"};
    
    /**
     * Space's key on which is shown the discussions' back-office.
     */
    public String spaceKey;

    /**
     * Default constructor instantiating the Action with its services.
     * 
     * @param spaceManager SpaceManager service to access Confluence Spaces.
     * @param pageManager PageManager service to access Confluence Pages.
     */
    public SaveReorganizedDiscussions(SpaceManager spaceManager, PageManager pageManager) {
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
	}
    
    /**
     * Int to store a potential error code for later validation and message trigger via i8n.
     */
    public int errorCode = 0;
    
    /**
     * Main executing block of the Action.
     * 
     * @throws Exception
     */
    public final String execute() throws Exception {
    	HttpServletRequest request = ServletContextThreadLocal.getRequest();
        spaceKey = request.getParameter("key");
        searchIDs = request.getParameter("searchIDs");
        
        String categoryChecked = request.getParameter("categoryChecked");
        String categorieToChange = request.getParameter("categorieToChange");
        
        request.getParameter("createCategChecked");
        String name = request.getParameter("categoryName");
        String color = request.getParameter("categoryColor");
        String managers = request.getParameter("categoryManagers");
        String moveCheckbox = request.getParameter("moveCheckbox");
        String[] discussionsPagesIds = searchIDs.split(",");
        
        if("on".equals(moveCheckbox)) {
        	moveCheckbox = "true";
        }
        
      //By default we set notification category to "off".
        String notification = "off";
        
        if(null != request.getParameter("categoryNotification") && request.getParameter("categoryNotification").equals("on")) {
        	notification = "on";
        }
        
        if(!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, spaceManager.getSpace(spaceKey)) || searchIDs.isEmpty()) {
        	return INPUT;
        }else {
        	if(categoryChecked.equalsIgnoreCase("existingCategoryChecked")) {
        		if(categorieToChange == null || categorieToChange.isEmpty()) {
        			errorCode = 5;
        		}else {
                	// Get category from it's id
                	if(categoryDAO.getCategoryForId(Integer.parseInt(categorieToChange), spaceKey) != null) {

                    	DiscussionCategory category = categoryDAO.getCategoryForId(Integer.parseInt(categorieToChange), spaceKey);                	
                    	changeDiscussionCategorie(discussionsPagesIds, category, Boolean.parseBoolean(moveCheckbox));
                	}
                	
                	// If category has been archived get the "Uncategorized discussions" category
                	else {
                		changeDiscussionCategorie(discussionsPagesIds, null, Boolean.parseBoolean(moveCheckbox));
                	}
                	return SUCCESS;
        		}
        	
        	}
        	
        	if(categoryChecked.equalsIgnoreCase("createNewCategory") && name != null && color != null && managers != null) {
            	if(!color.isEmpty() && color.length() == 6) {
            		if(name.isEmpty()) {
            			errorCode = 3;
            		}else if(pageManager.getPage(spaceKey, name) != null && pageManager.getPage(spaceKey, name).isIndexable()){
				errorCode = 7;
			}else if (categoryDAO.isCategoryNameAvailable(name, spaceKey) && pageManager.getPage(spaceKey, name) == null)
                    {
                if(!containsSpecialCharacters(name)) {
                    DiscussionCategory category = CategoryUtils.createCategory(this.categoryDAO, spaceKey, name, color, managers, notification);
                    changeDiscussionCategorie(discussionsPagesIds, category, Boolean.parseBoolean(moveCheckbox));
                    return SUCCESS;
                }else {
                errorCode = 6;
                    }
                }else {
				errorCode = 1;
            		}
            	}else {
            		errorCode = 2;
            	}
        	}
        }
        	
        return INPUT;
    }

	/**
	 * This function allows to change the category of a discussion.
	 * 
	 * @param discussionsPagesIds page ids of the discussions to change.
	 * @param category new category, or null to move them under the uncategorized page.
	 * @param performMove whether the pages are moved.
	 */
	private void changeDiscussionCategorie(String[] discussionsPagesIds, DiscussionCategory category, Boolean performMove) {
		for(int i=0; i<discussionsPagesIds.length ; i++) {
			Page discussionPage = pageManager.getPage(Long.parseLong(discussionsPagesIds[i]));
			if(discussionPage == null || !spaceKey.equals(discussionPage.getSpaceKey())) {
				continue;
			}
        	if(discussionDAO.getDiscussionForPageId(Long.parseLong(discussionsPagesIds[i])) != null) {
        		Discussion discussion = discussionDAO.getDiscussionForPageId(Long.parseLong(discussionsPagesIds[i]));
        		if(category == null){
        			DiscussionUtils.movePageUnderUncategorizedPage(discussion, discussion.getCategory(), performMove);
        		}else {
        			DiscussionUtils.changeDiscussionCategory(discussion, category, performMove, this.metadataManager.getDiscussionSpacePrefix(spaceKey));	
        		}
        	}
		}
	}

	public SpaceManager getSpaceManager() {
		return spaceManager;
	}
	
	public String getSpaceKey() {
		return spaceKey;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * This function allows to check if category name has any special characters.
	 * 
	 * @param categoryName category name.
	 */
	private boolean containsSpecialCharacters(String categoryName) {
		for(int i=0; i<specialCharacters.length; i++) {
			if(categoryName.contains(specialCharacters[i])) {
				return true;
			}
		}
		return false;
	}
}
