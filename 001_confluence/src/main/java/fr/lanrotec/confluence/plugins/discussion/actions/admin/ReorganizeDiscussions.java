package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.core.filters.ServletContextThreadLocal;

import javax.servlet.http.HttpServletRequest;

@ReadOnlyAccessAllowed
public class ReorganizeDiscussions extends AbstractSpaceAction {
	
	private static final long serialVersionUID = 1L;

	/**
     * SpaceManager service to access Confluence Spaces.
     */
    private final transient SpaceManager spaceManager;
    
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
     * Space's key on which is shown the discussions' back-office.
     */
    public String spaceKey;

    /**
     * Default constructor instantiating the Action with its services.
     * 
     * @param spaceManager SpaceManager service to access Confluence Spaces.
     */
    public ReorganizeDiscussions(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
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
    	String[] discussionIds = request.getParameterValues("discussionID");
    	
    	request.getParameter("listLabels");

		listCategoriesByName = request.getParameter("listCategoriesByName");
		listLabelsByName = request.getParameter("listLabelsByName");

		searchIDs = discussionIds == null ? "" : String.join(",", discussionIds);
		
		if(searchIDs.isEmpty()){
        	return INPUT;
		}
		else {
			return SUCCESS;
		}
    }

	public SpaceManager getSpaceManager() {
		return spaceManager;
	}
	
	public String getSpaceKey() {
		return spaceKey;
	}


	public String getSearchIDs() {
		return searchIDs;
	}
	
	public void setSearchIDs(String searchIDsinput) {
		this.searchIDs = searchIDsinput;
	}


	public String getListCategoriesByName() {
		return listCategoriesByName;
	}


	public void setListCategoriesByName(String listCategoriesByName) {
		this.listCategoriesByName = listCategoriesByName;
	}


	public String getListLabelsByName() {
		return listLabelsByName;
	}


	public void setListLabelsByName(String listLabelsByName) {
		this.listLabelsByName = listLabelsByName;
	}
}
