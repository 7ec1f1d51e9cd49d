package fr.lanrotec.confluence.plugins.discussion.manager;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionMetadataDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionMetadata;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Per-space settings of the plug-in, kept as metadata rows ("space", space key, key).
 */
@Component
public class MetadataManager {

    private static final String SPACE_CONTEXT = "space";
    private static final String DISCUSSION_SPACE_PREFIX_KEY = "discussion_space_prefix";

    @Autowired
    private DiscussionMetadataDAO discussionMetadataDAO;

    /**
     * Prefix put before the category names to title the category index pages of the space; empty
     * when none is stored, so titles equal the category names.
     */
    public String getDiscussionSpacePrefix(String spaceKey) {
        DiscussionMetadata prefix = discussionMetadataDAO.getDiscussionMeta(SPACE_CONTEXT, spaceKey, DISCUSSION_SPACE_PREFIX_KEY);
        return prefix == null || prefix.getValue() == null ? "" : prefix.getValue();
    }
}
