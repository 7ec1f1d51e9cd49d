/*
 * Keeps a discussion's category and space in step when its page is moved. The constructor
 * registers the instance with the event publisher and destroy unregisters it, so the listener
 * lives exactly as long as the Spring bean. On each move, a page labelled discussion-blueprint
 * that has a stored discussion record is reassigned. If the new parent is the index page of a
 * known category, the discussion joins that category with the space prefix of the new parent's
 * space. Otherwise it goes under the uncategorized page of the new parent's space.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.message.I18nResolver;

import fr.lanrotec.confluence.plugins.discussion.manager.MetadataManager;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionPageMoveEventListener implements DisposableBean {

	private static final Logger log = LoggerFactory
			.getLogger(DiscussionPageMoveEventListener.class);
	
	private EventPublisher eventPublisher;

	@Autowired
	private DiscussionDAO discussionDAO;

	@Autowired
	private CategoryDAO categoryDAO;

	@Autowired
	private MetadataManager metadataManager;

	/**
	 * Registration happens inside the constructor, so the listener starts receiving page move
	 * events as soon as the bean is built.
	 */
	public DiscussionPageMoveEventListener(final EventPublisher eventPublisher,
			I18nResolver i18nResolver) {
		eventPublisher.register(this);
		this.eventPublisher = eventPublisher;
	}

	@EventListener
	public void onPageMoveEvent(PageMoveEvent event) {
		Page currentPage = event.getPage();
		
		// Only discussion pages are handled.
		if (currentPage != null && currentPage.getLabels().contains(new Label("discussion-blueprint"))) {
			// The discussion is looked up by the page id read back from its string form; a
			// labelled page with no stored discussion is ignored.
			Discussion discussion = this.discussionDAO.getDiscussionForPageId(Long
					.valueOf(event.getPage().getIdAsString()));
			if (discussion != null) {
				Page newParentPage = event.getNewParentPage();
				Page oldParentPage = event.getOldParentPage();

				// Both parents must be present and be different page objects before any category
				// or space change is made.
				if (newParentPage != null
						&& oldParentPage != null
						&& newParentPage != oldParentPage) {

					// The new parent yields a category only when it is the index page of one; any
					// other parent gives null and takes the uncategorized branch.
					DiscussionCategory newCategory = this.categoryDAO
							.getCategoryForIndexPageId(newParentPage.getId());
					//Move to uncategorized page
					if (newCategory == null) {
						// The discussion's current category and the target space key are handed
						// over, and DiscussionUtils decides which pages move.
						DiscussionUtils
								.movePageUnderUncategorizedPageAndChangeSpace(
										discussion, discussion.getCategory(),
										newParentPage.getSpaceKey());
					} else {
						// The space prefix comes from metadata for the new parent's space, and it
						// is passed with the false flag as is.
						DiscussionUtils.changeDiscussionCategoryAndSpace(
								discussion, newCategory, false, metadataManager
										.getDiscussionSpacePrefix(newParentPage
												.getSpaceKey()));
					}

				}
			}
		}
	}

	public void destroy() throws Exception {
		eventPublisher.unregister(this);
		
	}

}
