/*
 * Web action that moves a discussion page to another category, named by label within a space,
 * after checking that the current user may edit the page. With a matching category it delegates
 * the move to DiscussionUtils and, when that category has notifications switched on and a manager
 * list, notifies each manager through DiscussionSendNotification. An unknown label instead moves
 * the page under the uncategorized page of its current category. A missing label changes nothing
 * but still reports success.
 */
package fr.lanrotec.confluence.plugins.discussion.actions;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import fr.lanrotec.confluence.plugins.discussion.manager.MetadataManager;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@ReadOnlyAccessAllowed
public class ChangeDiscussionCategory extends ConfluenceActionSupport {

  private static final long serialVersionUID = 1L;
  public static final String PLUGIN_KEY = "fr.lanrotec.confluence.plugins.discussion";
  public static final String DISCUSSION_BLUEPRINT_DEFAULT_LABEL = "discussion-blueprint";
  public static final String NO_CATEGORY_DISCUSSION_LABEL = "uncategorized-discussion";
  private PermissionManager permissionManager;
  private PageManager pageManager;
  private MultiQueueTaskManager taskManager;
  private LocalNotificationService notificationService;
  private UserAccessor userAccessor;
  /**
   * The two DAOs are set only through field injection, since the constructor does not take them;
   * metadataManager is both a constructor argument and an injected field.
   */
  @Autowired
  private DiscussionDAO discussionDAO;
  @Autowired
  private CategoryDAO categoryDAO;
  @Autowired
  private MetadataManager metadataManager;
  private String spacekey;

  public ChangeDiscussionCategory(PermissionManager permissionManager, PageManager pageManager,
      LocalNotificationService notificationService, UserAccessor userAccessor, MultiQueueTaskManager taskManager,
      MetadataManager metadataManager) {
    this.permissionManager = permissionManager;
    this.pageManager = pageManager;
    this.notificationService = notificationService;
    this.taskManager = taskManager;
    this.userAccessor = userAccessor;
    this.metadataManager = metadataManager;
  }

  @Override
  public final String execute() throws Exception {
    HttpServletRequest request = ServletContextThreadLocal.getRequest();
    String pageId = request.getParameter("pageId");
    spacekey = request.getParameter("spacekey");
    String newCategoryLabel = request.getParameter("newCategoryLabel");
    String moveCheckbox = request.getParameter("moveCheckbox");
    // Check permission
    if (spacekey == null || spacekey.isEmpty() || !StringUtils.isNumeric(pageId)
        || !this.permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT,
            this.pageManager.getPage(Long.valueOf(pageId)))) {
      // Reached when spacekey is missing or empty, pageId is non-numeric or the user lacks EDIT
      // permission on the page; nothing is loaded or changed.
      return "error";
    }
    Discussion discussion = this.discussionDAO.getDiscussionForPageId(Long.valueOf(pageId));
    if (newCategoryLabel != null) {
      DiscussionCategory targetCategory = this.categoryDAO
          .getCategoryForNameAndSpaceKey(newCategoryLabel, spacekey);
      if (targetCategory != null) {
        // Boolean.parseBoolean makes only "true", in any case, turn moving on, so a missing
        // checkbox counts as false; the space's discussion prefix comes from metadataManager.
        DiscussionUtils.changeDiscussionCategory(discussion, targetCategory,
            Boolean.parseBoolean(moveCheckbox), metadataManager.getDiscussionSpacePrefix(spacekey));
        SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
        // The constructor-supplied pageManager is replaced by the container's "pageManager"
        // component before the page lookups below.
        this.pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        User currentUser = userAccessor.getUserByName(AuthenticatedUserThreadLocal.getUsername());
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        // Notifications go out only when the category flag equals "on" exactly and its managers
        // string is non-empty.
        if (targetCategory.getNotification().equals("on")
            && targetCategory.getManagers() != null && !targetCategory.getManagers().isEmpty()) {
          // Managers are kept as one comma-separated string of user names, e.g. "u1,u2" gives two
          // recipients.
          String[] namesManagers = targetCategory.getManagers().split(",");
          // The content is left empty, so the notifications carry no body text.
          String questionContent = "";
          String questionTitle = pageManager.getPage(discussion.getPageId()).getTitle();
          String questionID = pageManager.getPage(discussion.getPageId()).getIdAsString();
          // "true" sends DiscussionSendNotification down its question wording; only the type
          // DISCUSSION turns this into "false".
          String questionChecked = "true";
          if (discussion.getType().name().equals("DISCUSSION")) {
            questionChecked = "false";
          }
          DiscussionSendNotification.sendNotification(namesManagers, questionChecked, currentUser, questionContent,
              questionID, questionTitle, discussion.getSpaceKey(), baseUrl, PLUGIN_KEY, userAccessor, taskManager,
              notificationService, targetCategory.getName());
        }
      } else {
        // An unknown label is not an error: the page goes under the uncategorized page of the
        // discussion's current category.
        DiscussionUtils.movePageUnderUncategorizedPage(discussion, discussion.getCategory(),
            Boolean.parseBoolean(moveCheckbox));
      }
    }
    // Also returned when newCategoryLabel is absent, in which case nothing was changed.
    return "success";
  }

}
