package fr.lanrotec.confluence.plugins.discussion.model.utils;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.LabelUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Static helpers for discussion categories: their rows, their manager lists, the category index
 * pages and the space's Unclassified page. Confluence components are looked up from the container
 * on each call.
 */
public final class CategoryUtils {
    private static final String CATEGORY_PAGE_LABEL = "discussion-category-page";
    private static final String DISCUSSION_BLUEPRINT_LABEL = "discussion-blueprint";
    /** Bandana key (space context) of the Unclassified page id, stored as a Long. */
    private static final String UNCATEGORIZED_PAGE_KEY = "uncategorizedIndexPageKey";
    private static final String UNCATEGORIZED_PAGE_TITLE_KEY = "space.admin.discussion.blueprint.default.category.page.title";
    private static final String EDIT_PERMISSION = "Edit";

    private CategoryUtils() {
    }

    /**
     * The label is the name in lower case with white space turned into '-' ("Company news" gives
     * "company-news"), the rule the page update listener also follows. A label already used in the
     * space gets a numeric suffix ("news-2").
     */
    public static DiscussionCategory createCategory(CategoryDAO categoryDAO, String spaceKey, String name, String color, String managers, String notification) {
        String baseLabel = toLabel(name);
        String label = baseLabel;
        for (int suffix = 2; categoryDAO.countCategoriesWithLabelAndSpaceKey(label, spaceKey) > 0; suffix++) {
            label = baseLabel + "-" + suffix;
        }
        return categoryDAO.createCategory(spaceKey, name, color, managers, label, notification);
    }

    /**
     * Renames the category, moves its discussions to the label of the new name and retitles its
     * index page, keeping the space prefix that starts the old title. The caller saves the category.
     */
    public static void changeCategoryName(DiscussionCategory category, String newName) {
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        LabelManager labelManager = (LabelManager) ContainerManager.getComponent("labelManager");

        String oldName = category.getName();
        String oldPageLabel = DiscussionUtils.generateDiscussionPageLabelForCategory(category);
        category.setName(newName);
        category.setLabel(toLabel(newName));
        for (Discussion discussion : category.getDiscussion()) {
            Page page = pageManager.getPage(discussion.getPageId().longValue());
            if (page != null) {
                labelManager.removeLabel(page, new Label(oldPageLabel));
                LabelUtil.addLabel(DiscussionUtils.generateDiscussionPageLabelForCategory(category), labelManager, page);
            }
        }

        Page indexPage = category.getIndexPageId() == null ? null : pageManager.getPage(category.getIndexPageId().longValue());
        if (indexPage != null) {
            String title = indexPage.getTitle();
            final String newTitle = title.endsWith(oldName) ? title.substring(0, title.length() - oldName.length()) + newName : newName;
            pageManager.saveNewVersion(indexPage, new Modification<Page>() {
                public void modify(Page page) {
                    page.setTitle(newTitle);
                }
            });
        }
    }

    /**
     * Trimmed user names of the category managers, without blanks or repeats. A null category or
     * a null list gives an empty list.
     */
    public static List<String> getManagersAsList(DiscussionCategory category) {
        List<String> managers = new ArrayList<String>();
        if (category != null) {
            addNames(managers, category.getManagers());
        }
        return managers;
    }

    /**
     * Adds the comma-separated names that are not managers yet. The caller saves the category.
     */
    public static void addCategoryManagers(DiscussionCategory category, String managers) {
        List<String> managerList = getManagersAsList(category);
        addNames(managerList, managers);
        category.setManagers(String.join(",", managerList));
    }

    /**
     * The caller saves the category.
     */
    public static void deleteCategoryManager(DiscussionCategory category, String userName) {
        List<String> managerList = getManagersAsList(category);
        managerList.remove(userName);
        category.setManagers(String.join(",", managerList));
    }

    /**
     * True when there is at least one category and every one has its notification "on".
     */
    public static boolean notificationStatusForAll(List<DiscussionCategory> categories) {
        for (DiscussionCategory category : categories) {
            if (!"on".equals(category.getNotification())) {
                return false;
            }
        }
        return !categories.isEmpty();
    }

    /**
     * The category's discussions become uncategorized and move under the Unclassified page. Then
     * the row is deleted and the category index page, unless already there, goes to the trash.
     */
    public static void removeCategory(DiscussionCategory category, CategoryDAO categoryDAO, DiscussionDAO discussionDAO) {
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");

        Long indexPageId = category.getIndexPageId();
        for (Discussion discussion : discussionDAO.getAllDiscussionsFiltredByCategory(new String[] {String.valueOf(category.getID())}, category.getSpaceKey())) {
            if (pageManager.getPage(discussion.getPageId().longValue()) != null) {
                DiscussionUtils.movePageUnderUncategorizedPage(discussion, category, true);
            } else {
                discussion.setCategory(null);
                discussion.save();
            }
        }
        categoryDAO.remove(category);

        Page indexPage = indexPageId == null ? null : pageManager.getPage(indexPageId.longValue());
        if (indexPage != null && !indexPage.isDeleted()) {
            pageManager.trashPage(indexPage);
        }
    }

    /**
     * The Unclassified page whose id is stored for the space, or null.
     */
    public static Page getUncategorizedPage(String spaceKey) {
        BandanaManager bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");

        Long pageId = (Long) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), UNCATEGORIZED_PAGE_KEY);
        return pageId == null ? null : pageManager.getPage(pageId.longValue());
    }

    /**
     * The stored Unclassified page unless trashed, or else the page of the space titled with the i18n text
     * UNCATEGORIZED_PAGE_TITLE_KEY, created under the space discussion index when missing. Editing
     * is restricted to the space admins, and the id is stored for the space.
     */
    public static Page getOrCreateUnclassifiedPage(String spaceKey) {
        Page page = getUncategorizedPage(spaceKey);
        if (page == null || page.isDeleted()) {
            I18NBean i18NBean = (I18NBean) ContainerManager.getComponent("i18NBean");
            BandanaManager bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");

            page = getOrCreateIndexPage(spaceKey, i18NBean.getText(UNCATEGORIZED_PAGE_TITLE_KEY), getSpaceAdminNames(spaceKey), CATEGORY_PAGE_LABEL);
            bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), UNCATEGORIZED_PAGE_KEY, page.getId());
        }
        return page;
    }

    /**
     * The category index page is titled with the prefix and the category name and lies under the
     * space discussion index. It is created when missing or trashed, its id is saved on the category, and only
     * the managers and the space admins may edit it.
     */
    public static Long getOrCreateCategoryIndexPageId(DiscussionCategory category, String prefix) {
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");

        Page indexPage = category.getIndexPageId() == null ? null : pageManager.getPage(category.getIndexPageId().longValue());
        if (indexPage != null && !indexPage.isDeleted()) {
            return indexPage.getId();
        }
        List<String> editors = getManagersAsList(category);
        editors.addAll(getSpaceAdminNames(category.getSpaceKey()));
        Page page = getOrCreateIndexPage(category.getSpaceKey(), prefix + category.getName(), editors, DISCUSSION_BLUEPRINT_LABEL, CATEGORY_PAGE_LABEL);
        category.setIndexPageId(page.getId());
        category.save();
        return page.getId();
    }

    /**
     * Called once the Unclassified page is gone: its stored id is dropped and the uncategorized
     * discussions go back under the space discussion index. A new Unclassified page is made on the
     * next need.
     */
    public static void regenerateCategorizedIndex(String spaceKey, DiscussionDAO discussionDAO) {
        BandanaManager bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");

        bandanaManager.removeValue(new ConfluenceBandanaContext(spaceKey), UNCATEGORIZED_PAGE_KEY);
        for (Discussion discussion : discussionDAO.getUncatgorizedDiscussion(spaceKey)) {
            if (pageManager.getPage(discussion.getPageId().longValue()) != null) {
                DiscussionUtils.movePageUnderUncategorizedPage(discussion, null, false);
            }
        }
    }

    /**
     * Replaces the page's edit restrictions: only the named users (unknown names are skipped) and
     * groups may edit it. Empty lists lift the restriction.
     */
    public static void setEditPermissionForPage(Page page, List<String> userNames, List<String> groupNames) {
        ContentPermissionManager contentPermissionManager = (ContentPermissionManager) ContainerManager.getComponent("contentPermissionManager");
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");

        List<ContentPermission> permissions = new ArrayList<ContentPermission>();
        if (userNames != null) {
            for (String userName : new LinkedHashSet<String>(userNames)) {
                ConfluenceUser user = userAccessor.getUserByName(userName);
                if (user != null) {
                    permissions.add(ContentPermission.createUserPermission(EDIT_PERMISSION, user));
                }
            }
        }
        if (groupNames != null) {
            for (String groupName : new LinkedHashSet<String>(groupNames)) {
                permissions.add(ContentPermission.createGroupPermission(EDIT_PERMISSION, groupName));
            }
        }
        contentPermissionManager.setContentPermissions(permissions, page, EDIT_PERMISSION);
    }

    /**
     * The page of the space with this title, or a new empty one under the space discussion index
     * (at the space root when the space has none). It gets the labels and the edit restriction.
     */
    private static Page getOrCreateIndexPage(String spaceKey, String title, List<String> editors, String... labels) {
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        LabelManager labelManager = (LabelManager) ContainerManager.getComponent("labelManager");
        SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");

        Page page = pageManager.getPage(spaceKey, title);
        if (page == null) {
            page = new Page();
            page.setSpace(spaceManager.getSpace(spaceKey));
            page.setTitle(title);
            page.setBodyAsString("");
            pageManager.saveContentEntity(page, null);
            Page discussionIndex = DiscussionUtils.getDiscussionSpaceIndex(spaceKey);
            if (discussionIndex != null) {
                discussionIndex.addChild(page);
            }
        }
        for (String label : labels) {
            LabelUtil.addLabel(label, labelManager, page);
        }
        setEditPermissionForPage(page, editors, null);
        return page;
    }

    private static List<String> getSpaceAdminNames(String spaceKey) {
        SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");

        List<String> names = new ArrayList<String>();
        @SuppressWarnings("unchecked")
        List<User> spaceAdmins = spaceManager.getSpaceAdmins(spaceManager.getSpace(spaceKey));
        for (User user : spaceAdmins) {
            names.add(user.getName());
        }
        return names;
    }

    /**
     * Adds each trimmed, non-blank name of the comma list that the list lacks.
     */
    private static void addNames(List<String> names, String commaList) {
        if (commaList != null) {
            for (String name : commaList.split(",")) {
                if (!name.trim().isEmpty() && !names.contains(name.trim())) {
                    names.add(name.trim());
                }
            }
        }
    }

    private static String toLabel(String name) {
        return name.toLowerCase().replaceAll("\\s", "-");
    }
}
