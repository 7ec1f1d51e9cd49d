/*
 * Cleans up discussion data when a page labelled discussion-blueprint or discussion-category-page
 * is moved to the trash. The constructor registers with the event publisher and destroy
 * unregisters. For a qualifying page, the branches are tried in a fixed order and only the first
 * match acts. The space's discussion index page drops the stored index. The uncategorized page
 * triggers a rebuild of the categorized index. A category index page removes the category together
 * with its pages. Any other page backed by a discussion record has that record removed.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.CategoryUtils;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionPageTrashedEventListener implements DisposableBean {

	private static final Logger log = LoggerFactory
			.getLogger(DiscussionPageTrashedEventListener.class);
	private EventPublisher eventPublisher;
	private PageManager pageManager;

	@Autowired
	private DiscussionDAO discussionDAO;

	@Autowired
	private CategoryDAO categoryDAO;

	public DiscussionPageTrashedEventListener(
			final EventPublisher eventPublisher, PageManager pageManager) {
		eventPublisher.register(this);
		this.eventPublisher = eventPublisher;
		this.pageManager = pageManager;
	}

	@EventListener
	public void onPageTrashedEvent(PageTrashedEvent event) {
		Page currentPage = event.getPage();
		// Pages carrying neither label are ignored, so trashing ordinary pages costs only this
		// label check.
		if (currentPage.getLabels().contains(new Label("discussion-blueprint")) || currentPage.getLabels().contains(new Label("discussion-category-page"))) {
			String spaceKey = currentPage.getSpaceKey();
			Page indexPage = DiscussionUtils.getDiscussionSpaceIndex(spaceKey);
			Page uncategorizedPage = CategoryUtils
					.getUncategorizedPage(spaceKey);
			
			// Both lookups run before the branches, and the category test comes first, so a page
			// that matches both is handled as a category.
			DiscussionCategory category = this.categoryDAO.getCategoryForIndexPageId(currentPage.getId());
			Discussion discussion = this.discussionDAO.getDiscussionForPageId(currentPage.getId());

			// The index and uncategorized pages are checked first, so these special pages never
			// reach the category or discussion removal below.
			if (event.getPage() == indexPage) {
				DiscussionUtils.deleteDiscussionSpaceIndex(spaceKey);
			} else if (event.getPage() == uncategorizedPage) {
				CategoryUtils.regenerateCategorizedIndex(spaceKey,
						this.discussionDAO);
			} else if (category != null) {
				//We remove category with its pages
				CategoryUtils.removeCategory(category, this.categoryDAO, this.discussionDAO);
			} else if(discussion != null){			
				this.discussionDAO.remove(discussion);
				
			}

		}

	}

	/**
	 * Unregistering here matches the registration in the constructor, so a disposed bean stops
	 * receiving trash events.
	 */
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
		
	}

}
