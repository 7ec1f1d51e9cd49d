/*
 * Deletes every Discussion and DiscussionCategory record of a space when that space is removed.
 * The constructor registers with the event publisher and destroy unregisters, which ties the
 * listener to the bean's lifetime.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionSpaceRemovedEvent implements DisposableBean {

	private EventPublisher eventPublisher;

	@Autowired
	private DiscussionDAO discussionDAO;

	@Autowired
	private CategoryDAO categoryDAO;

	/**
	 * Constructor
	 */
	public DiscussionSpaceRemovedEvent(final EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
		this.eventPublisher.register(this);

	}

	/**
	 * Reacts to a space removal event.
	 */
	@EventListener
	public void onSpaceRemoveEvent(SpaceRemoveEvent event) {
		// Both removals use the key of the removed space. Discussions are removed first, then
		// categories, each through its DAO's removeAllForSpace with the entity class it targets.
		String removedSpaceKey = event.getSpace().getKey();
		this.discussionDAO.removeAllForSpace(removedSpaceKey, Discussion.class);
		this.categoryDAO.removeAllForSpace(removedSpaceKey,
				DiscussionCategory.class);
	}

	/**
	 * Unregistering on bean disposal keeps space removal events from reaching a destroyed
	 * instance.
	 */
	public void destroy() throws Exception {
		this.eventPublisher.unregister(this);

	}

}
