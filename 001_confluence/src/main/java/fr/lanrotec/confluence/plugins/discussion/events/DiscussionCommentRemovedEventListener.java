/*
 * Keeps a discussion's resolved-comment ids in step when a comment is deleted. The ids are stored
 * as one comma-separated string on the Discussion. When a comment is removed from a
 * discussion-labelled page, its id is taken out of that string and the discussion is saved.
 * Registration follows the same constructor/destroy pattern as the other listeners.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionCommentRemovedEventListener implements
        DisposableBean {
    private EventPublisher eventPublisher;
    private LabelManager labelManager;
    private PageManager pageManager;
    private static final Logger log = LoggerFactory
            .getLogger(DiscussionCommentRemovedEventListener.class);
    @Autowired
    private DiscussionDAO discussionDAO;

    public DiscussionCommentRemovedEventListener(EventPublisher eventPublisher, LabelManager labelManager, PageManager pageManager) {
        eventPublisher.register(this);
        this.eventPublisher = eventPublisher;
        this.labelManager = labelManager;
        this.pageManager = pageManager;
    }

    @EventListener
    public void onCommentRemoveEvent(CommentRemoveEvent event) {
        log.info("info0   event triggedred");
        // The null check covers comments that have no container; only pages labelled as
        // discussions continue.
        if (event.getComment().getContainer() != null && event.getComment().getContainer().getLabels().contains(new Label(DiscussionBlueprintCreationEventListener.DISCUSSION_BLUEPRINT_DEFAULT_LABEL))) {
            Discussion discussion = this.discussionDAO.getDiscussionForPageId(event.getComment().getContainer().getId());
            if (discussion != null && discussion.getResolvedCommentsId() != null) {
                String resolvedComment = discussion.getResolvedCommentsId();
                // The substring test only filters. Id 12 also matches "112,5"; the exact removal
                // below then finds nothing, and the same ids are saved again.
                if (resolvedComment.contains("" + event.getComment().getId())) {
                    log.info("info1   " + event.getComment().getId());

                    // Copies into a LinkedList because Arrays.asList is fixed-size and would
                    // reject remove. remove(Object) drops the first equal entry, so "5,12,7" minus
                    // "12" gives [5, 7].
                    List<String> resolvedList = new LinkedList<String>(Arrays.asList(resolvedComment.split(",")));
                    resolvedList.remove("" + event.getComment().getId());

                    log.info("info2   " + resolvedList);

                    // An emptied list is stored as null rather than "", which matches the null
                    // check that gates this handler.
                    if (resolvedList.isEmpty()) {
                        discussion.setResolvedCommentsId(null);
                    } else {
                        discussion.setResolvedCommentsId(StringUtils.join(
                                resolvedList, ","));
                    }
                    // Saves in both cases; "5,12,7" is stored as "5,7".
                    discussion.save();

                }
            }
        }
    }


    @Override
    public void destroy() throws Exception {
        this.eventPublisher.unregister(this);
    }
}
