/*
 * Renames a discussion category and relabels its discussions when the category's index page is
 * updated. The listener registers with the event publisher in its constructor and unregisters in
 * destroy. An updated page must carry the discussion-blueprint label and have an id that matches a
 * category index page. Its title then becomes the category name. A label slug built from that
 * title replaces the old discussion label on every page in the category, and then the category is
 * saved.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.LabelUtil;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionPageUpdateEventListener implements DisposableBean {

	private EventPublisher eventPublisher;
	private LabelManager labelManager;
	private PageManager pageManager;

	@Autowired
	private CategoryDAO categoryDAO;

	public DiscussionPageUpdateEventListener(
			final EventPublisher eventPublisher, LabelManager labelManager, PageManager pageManager) {
		eventPublisher.register(this);
		this.eventPublisher = eventPublisher;
		this.labelManager = labelManager;
		this.pageManager = pageManager;
	}

	@EventListener
	public void onPageUpdateEvent(PageUpdateEvent event) {
		if(event.getPage().getLabels().contains(new Label("discussion-blueprint"))){
			DiscussionCategory category = this.categoryDAO.getCategoryForIndexPageId(event.getPage().getId());
			if(category != null){
				category.setName(event.getPage().getTitle());
				
				//Update label for discussions
				String newLabel = event.getPage().getTitle().toLowerCase().replaceAll("\\s", "-");
				
				//Update label for all discussion under that category
				for(Discussion discussion : category.getDiscussion()){
					Page page = pageManager.getPage(discussion.getPageId().longValue());
					// category.getLabel() still holds the previous slug here because setLabel runs
					// only after this loop, which lets the old label be removed.
					this.labelManager.removeLabel(page, new Label("discussion-" + category.getLabel()));
					LabelUtil.addLabel("discussion-" + newLabel, this.labelManager, page);
				}
				
				// The name and the label are saved together in one save, after every page has been
				// relabelled.
				category.setLabel(newLabel);
				category.save();
			}
		}
	}

	public void destroy() throws Exception {
		eventPublisher.unregister(this);
		
	}

}
