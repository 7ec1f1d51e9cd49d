package fr.lanrotec.confluence.plugins.discussion.model.entities;

import net.java.ao.Entity;

/**
 * Active Objects entity holding one string value for a context, a context id and a key (table
 * DISCUSSION_METADATA).
 */
public interface DiscussionMetadata extends Entity {

    public String getContext();

    public String getContextId();

    public String getKey();

    public String getValue();
}
