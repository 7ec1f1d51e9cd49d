/*
 * Converts a DiscussionCategory entity into its REST DTO by copying each field through the
 * entity's getters. The private constructor leaves only the static method in use.
 */
package fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers;

import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoryDTO;

public final class DiscussionCategoryMapper {

    private DiscussionCategoryMapper() {
        super();
    }

    /**
     * A null category gives null. The entity ID goes into categoryId, and every other DTO field is
     * set from the getter of the same name, so a new field reaches the DTO only if a line is added
     * here.
     */
    public static DiscussionCategoryDTO convertDiscussionCategoryToDiscussionCategoryDTO(DiscussionCategory category) {
        if (category != null) {
            DiscussionCategoryDTO categoryDTO = new DiscussionCategoryDTO();
            categoryDTO.setCategoryId(category.getID());
            categoryDTO.setColor(category.getColor());
            categoryDTO.setIndexPageId(category.getIndexPageId());
            categoryDTO.setManagers(category.getManagers());
            categoryDTO.setName(category.getName());
            categoryDTO.setNotification(category.getNotification());
            categoryDTO.setSpaceKey(category.getSpaceKey());
            categoryDTO.setLabel(category.getLabel());
            return categoryDTO;
        } else {
            return null;
        }
    }

}
