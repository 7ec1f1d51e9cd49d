package fr.lanrotec.confluence.plugins.discussion.model.entities;

/**
 * Kind of discussion page, stored by name.
 */
public enum DiscussionType {
    QUESTION, DISCUSSION
}
