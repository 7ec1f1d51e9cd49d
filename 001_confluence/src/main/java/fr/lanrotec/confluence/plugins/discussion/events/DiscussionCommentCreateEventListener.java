/*
 * Moves a discussion from NEW to IN_DISCUSS when a comment is added to its page. It registers with
 * the EventPublisher on construction and unregisters in destroy; discussionDAO is field-injected.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionStatus;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionCommentCreateEventListener implements DisposableBean {
	private EventPublisher eventPublisher;
	@Autowired
	private DiscussionDAO discussionDAO;

	public DiscussionCommentCreateEventListener(EventPublisher eventPublisher) {
		eventPublisher.register(this);
		this.eventPublisher = eventPublisher;
	}

	@EventListener
	public void onCommentCreateEvent(CommentCreateEvent event) {
		// Only pages carrying the discussion blueprint label are handled. The test builds a new
		// Label and relies on Label equality inside contains.
		if (event
				.getComment()
				.getContainer()
				.getLabels()
				.contains(new Label(DiscussionBlueprintCreationEventListener.DISCUSSION_BLUEPRINT_DEFAULT_LABEL))) {
			Discussion discussion = this.discussionDAO.getDiscussionForPageId(event.getComment().getContainer().getId());
			// Pages without a Discussion row are ignored. Any status other than NEW is kept, so
			// later comments never move a discussion back to IN_DISCUSS.
			if (discussion != null && discussion.getStatus().equals(DiscussionStatus.NEW)) {
				discussion.setStatus(DiscussionStatus.IN_DISCUSS);
				discussion.save();
			}
		}
	}

	@Override
	public void destroy() throws Exception {
		this.eventPublisher.unregister(this);
	}
}
