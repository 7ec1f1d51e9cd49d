package fr.lanrotec.confluence.plugins.discussion.model.entities;

/**
 * Status of a discussion, stored by name.
 */
public enum DiscussionStatus {
    NEW, IN_DISCUSS, RESOLVED
}
