/*
 * Updates one discussion category of a space from request parameters, and only for space
 * administrators. execute loads the category through CategoryDAO and exposes it to the view as a
 * DTO and a manager count. It then checks the new name and hex colour, applies the name, colour,
 * notification and managers, and saves. If the name is already used in the space, errorCode is set
 * to 1 and INPUT is returned without saving. Any other rejected input returns INPUT with errorCode
 * left at 0.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.CategoryUtils;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoryDTO;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers.DiscussionCategoryMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *         This class manages the edition of the category
 */
public class EditDiscussionCategory extends AbstractSpaceAction {
    private static final long serialVersionUID = 1L;
    @Autowired
    private CategoryDAO categoryDAO;
    /**
     * Set from the stored category before any validation, so it holds the values as they were
     * before this edit.
     */
    private DiscussionCategoryDTO category;

    private String spaceKey;
    /**
     * 0 means no error; execute sets 1 when the new name is already taken in the space.
     */
    public int errorCode = 0;
    /**
     * Number of comma-separated entries in the stored managers string; it stays 1 when the
     * category or its managers string is null.
     */
    public int numberOfManagers = 1;
    /**
     * Characters refused anywhere in a category name; any one of them makes
     * containsSpecialCharacters return true.
     */
    private String[] specialCharacters = {"!", "#", "&", "(", ")", "*", ",", ".", ";", ":", "<", ">", "?", "@", "[", "]", "^"};

    public EditDiscussionCategory() {
    }

    /**
     * This method manages the modification of the category (name , color and managers)
     */
    @Override
    public String execute() throws Exception {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();

        String categoryId = request.getParameter("categoryId");
        String categoryName = request.getParameter("newCategoryName");
        String categoryColor = request.getParameter("newCategoryColor");
        String categoryManagers = request.getParameter("newCategoryManagers");
        String categoryNotification = request.getParameter("categoryNotification");
        this.spaceKey = request.getParameter("key");

        if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, spaceManager.getSpace(this.spaceKey))) {

            // categoryId must be numeric: a missing or non-numeric value makes Integer.parseInt
            // throw NumberFormatException out of execute.
            DiscussionCategory categoryAO = this.categoryDAO.getCategoryForId(Integer.parseInt(categoryId),
                    this.spaceKey);

            this.category = DiscussionCategoryMapper
                    .convertDiscussionCategoryToDiscussionCategoryDTO(categoryAO);

            if (categoryAO != null && categoryAO.getManagers() != null) {
                // Counted by splitting on commas, e.g. "a,b,c" gives 3; an empty managers string
                // still gives 1, because split returns one empty element.
                this.numberOfManagers = categoryAO.getManagers().split(",").length;
            }

            // Rejects a missing, empty or special-character name, a colour that is not three or
            // six hex digits, or a category not found in this space; isValid already rejects an
            // empty colour before isEmpty is reached.
            if (categoryName == null || containsSpecialCharacters(categoryName) || (!isValid(categoryColor))
                    || categoryName.isEmpty() || categoryColor.isEmpty() || categoryAO == null) {
                return INPUT;
            }
            // Compared ignoring case, so renaming "News" to "news" counts as unchanged and the
            // name is not rewritten.
            boolean hasCategoryNameChanged = !categoryName.equalsIgnoreCase(categoryAO.getName());

            if (hasCategoryNameChanged
                    && !categoryDAO.isCategoryNameAvailable(categoryName, this.spaceKey)) {
                // Falls through to the final return INPUT with nothing saved.
                errorCode = 1;
            } else {
                if (categoryAO != null) {
                    if (hasCategoryNameChanged) {
                        CategoryUtils.changeCategoryName(categoryAO, categoryName);
                    }
                    categoryAO.setColor(categoryColor);
                    // An absent categoryNotification parameter stores "off"; any value that is
                    // present is stored as sent.
                    if (categoryNotification != null)
                        categoryAO.setNotification(categoryNotification);
                    else
                        categoryAO.setNotification("off");
                    // Managers are passed on only when the parameter is non-empty; an empty or
                    // missing one skips this step.
                    if (categoryManagers != null && !categoryManagers.isEmpty()) {
                        CategoryUtils.addCategoryManagers(categoryAO, categoryManagers);
                    }
                    categoryAO.save();
                    // Recounted from the saved category so the view reflects this request's
                    // changes.
                    if (categoryAO.getManagers() != null)
                        this.numberOfManagers = categoryAO.getManagers().split(",").length;
                    return SUCCESS;
                }
            }
        }
        return INPUT;
    }

    public DiscussionCategoryDTO getCategory() {
        return this.category;
    }


    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getNumberOfManagers() {
        return this.numberOfManagers;
    }

    public void setNumberOfManagers(int numberOfManagers) {
        this.numberOfManagers = numberOfManagers;
    }

    /**
     * This method check if the color reference is valid
     *
     * @param colorCode the code of the color
     * @return a boolean if the reference is valide
     */
    public static boolean isValid(String colorCode) {
        // Accepts exactly three or six hex digits with no leading '#': "1a2B3c" and "FFF" match,
        // while "#FFF" and "FFFF" do not. A null code throws NullPointerException from
        // Pattern.matcher.
        String HEX_WEBCOLOR_PATTERN = "^([a-fA-F0-9]{6}|[a-fA-F0-9]{3})$";
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(HEX_WEBCOLOR_PATTERN);
        matcher = pattern.matcher(colorCode);
        return matcher.matches();
    }

    /**
     * Returns true as soon as the name contains any entry of specialCharacters, e.g. "Q&A" fails
     * on "&"; spaces, hyphens and underscores pass.
     */
    private boolean containsSpecialCharacters(String categoryName) {
        for (int i = 0; i < specialCharacters.length; i++) {
            if (categoryName.contains(specialCharacters[i])) return true;
        }
        return false;
    }
}
