/*
 * Clears the Edit and View page restrictions from discussion-related pages in every space. When
 * the removeRestriction parameter is present, execute walks all spaces and clears, for each one,
 * the index page stored under the Bandana key "discussionIndexPageId" and every category page
 * listed by MigrationDatabaseQueries. It also clears every discussion page and each parent page
 * titled with the localized uncategorized-category title. A restriction type is cleared by passing
 * an empty permission list to ContentPermissionManager.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;

import fr.lanrotec.confluence.plugins.discussion.migration.MigrationDatabaseQueries;
import fr.lanrotec.confluence.plugins.discussion.migration.dto.CategoryDTO;
import fr.lanrotec.confluence.plugins.discussion.migration.dto.DiscussionDTO;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         This class removes the page restrictions from the discussion pages of all spaces
 */

public class RemoveDiscussionsRestriction extends AbstractSpaceAction {

	private static final Logger log = LoggerFactory.getLogger(RemoveDiscussionCategory.class);
	private static final long serialVersionUID = 1L;

	   @ComponentImport
	    private SpaceManager spaceManager;
	   private BandanaManager bandanaManager;
	   private PageManager pageManager;
	   private MigrationDatabaseQueries migrationDatabaseQueries;

	   /**
	    * Resolves the localized title used to recognise uncategorized parent pages.
	    */
	   private I18nResolver i18nResolver;

	/* Errors */
	private static final String NOTPERMITTED = "notpermitted";

	/**
	 * Constructor
	 */
	public RemoveDiscussionsRestriction(final SpaceManager spaceManager , final BandanaManager bandanaManager, PageManager pageManager, final MigrationDatabaseQueries migrationDatabaseQueries, final I18nResolver i18nResolver) {
		super();
		this.spaceManager = spaceManager;
        this.bandanaManager = bandanaManager;
        this.pageManager = pageManager;
        this.migrationDatabaseQueries   = migrationDatabaseQueries;
        this.i18nResolver = i18nResolver;
	}

	/**
	 * This function removes the restrictions from the index, category, discussion and uncategorized pages
	 * 
	 * @throws Exception
	 *             : exception
	 * @return success
	 */
	@Override
	public final String execute() throws Exception {

		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		String removeRestriction = request.getParameter("removeRestriction");
	    // Parents are matched on this exact string, so a parent page with any other title is not
	    // treated as uncategorized.
	    final String uncathegoriezedPageTitle = i18nResolver.getText("space.admin.discussion.blueprint.default.category.page.title");
	    log.debug("**********uncathegoriezedPageTitle : " + uncathegoriezedPageTitle);
	    // Looked up by bean name from the container on each call rather than held in a field.
	    final ContentPermissionManager contentPermissionManager = (ContentPermissionManager) ContainerManager.getComponent("contentPermissionManager");


	      
		// Any value, even an empty string, starts the run; without the parameter nothing is
		// changed and SUCCESS is still returned.
		if (removeRestriction != null){

        List<Space> spaces = spaceManager.getAllSpaces();

        for (Space space : spaces) {
             log.debug("**********space : " + space);

			String spaceKey = space.getKey();

			// Stored per space in Bandana; a space with no such entry, or whose index page no
			// longer exists, is skipped.
			Long indexPageId = (Long) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), "discussionIndexPageId");
			if(indexPageId != null && pageManager.getPage(indexPageId) != null) {
				 log.debug("**********restriction removed from index page : " +String.valueOf(pageManager.getPage(indexPageId)));
       	      // Setting an empty list for a permission type removes all restrictions of that type
       	      // from the page, so Edit and View are each cleared by their own call.
       	      contentPermissionManager.setContentPermissions(new ArrayList<>(), pageManager.getPage(indexPageId), "Edit");
      	      contentPermissionManager.setContentPermissions(new ArrayList<>(), pageManager.getPage(indexPageId), "View");
			}

			final List<CategoryDTO> categories = migrationDatabaseQueries.getCategories(spaceKey);

			for (CategoryDTO category : categories) {
				// Categories with no page id, or whose page no longer exists, are skipped.
				if(category.getPageId() != null && pageManager.getPage(category.getPageId()) != null) {

					log.debug("**********restriction removed from category page : " +String.valueOf(pageManager.getPage(category.getPageId())));
		      	      contentPermissionManager.setContentPermissions(new ArrayList<>(), pageManager.getPage(category.getPageId()), "Edit");
		      	      contentPermissionManager.setContentPermissions(new ArrayList<>(), pageManager.getPage(category.getPageId()), "View");
				}

			}
			
			
			final List<DiscussionDTO> allDiscussions = migrationDatabaseQueries.discussionsBySpaceKeys(space.getKey());
			// Holds each uncategorized parent id once, so a page shared by many discussions is
			// cleared a single time, after the discussion loop.
			final List<Long>  uncategorizedList = new ArrayList<Long>();
			
            for (DiscussionDTO discussion : allDiscussions) {
            	Page discPage =  pageManager.getPage(discussion.getPageId());
            	
            	// The parent is checked before the discussion page's own restrictions are cleared;
            	// the title comparison is exact and case-sensitive.
            	if ((discPage != null && discPage.getParent() != null && discPage.getParent().getTitle().equals(uncathegoriezedPageTitle)) && !uncategorizedList.contains(discPage.getParent().getId())) {
                   uncategorizedList.add(discPage.getParent().getId());         		
            	}
            	//---- remove the restriction from discussion page.
            	if(discPage != null) {
           		   log.debug("**********restriction removed from discussion  page : " +discPage);

          	      contentPermissionManager.setContentPermissions(new ArrayList<>(), discPage, "Edit");
          	      contentPermissionManager.setContentPermissions(new ArrayList<>(), discPage, "View");
            	}
			}
            
            // The ids come from parent pages found in the loop above, so each is looked up again
            // by id before being cleared.
            for (Long uncategorized : uncategorizedList) {
       		   log.debug("**********restriction removed from uncategorized  page : " +String.valueOf(pageManager.getPage(uncategorized)));

    				contentPermissionManager.setContentPermissions(new ArrayList<>(), pageManager.getPage(uncategorized), "Edit");
    				contentPermissionManager.setContentPermissions(new ArrayList<>(), pageManager.getPage(uncategorized), "View");
            	
 			}

		}
		}
		return SUCCESS;
	}

}
