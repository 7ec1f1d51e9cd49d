/*
 * Static helpers that look up users through the Spring container's "userAccessor" and
 * "pageManager" components and turn them into discussion User objects, falling back to the
 * placeholder User when no user is found; one more helper compares the running build number with a
 * fixed threshold.
 */
package fr.lanrotec.confluence.macros.discussion.model.utils;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;

import fr.lanrotec.confluence.macros.discussion.model.User;

public final class UserUtils {

  /**
   * An unknown name gives the placeholder User; otherwise name, full name and profile picture URI
   * are copied.
   */
  public static final User getUserFromUserName(String userName) {
    UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
    ConfluenceUser atlUser = userAccessor.getUserByName(userName);
    if (atlUser == null) {
      return new User();
    } else
      return new User(atlUser.getName(), atlUser.getFullName(),
          userAccessor.getUserProfilePicture(atlUser).getUriReference());
  }

  /**
   * Same result as getUserFromUserName, built by filling a placeholder with setters, so an unknown
   * name keeps all three defaults.
   */
  public static User getDiscussionUserForConfluenceUser(String userName) {
    UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
    ConfluenceUser atlUser = userAccessor.getUserByName(userName);

    User user = new User();
    if (atlUser != null) {
      user.setCompleteName(atlUser.getFullName());
      user.setName(atlUser.getName());
      user.setProfilPicture(userAccessor.getUserProfilePicture(atlUser).getUriReference());
    }
    return user;
  }

  public static User getDiscussionUserForConfluencePage(Long pageId) {
    UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
    PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
    // Uses the creator of the page with the given id; a page without a creator yields the
    // placeholder User.
    com.atlassian.user.User atlUser = pageManager.getPage(pageId).getCreator();
    User user = new User();
    if (atlUser != null) {
      user.setCompleteName(atlUser.getFullName());
      user.setName(atlUser.getName());
      user.setProfilPicture(userAccessor.getUserProfilePicture(atlUser).getUriReference());
    }
    return user;
  }

  public static boolean isDeprecatedUser() {
    BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
    // The build number string is parsed as an integer, so a non-numeric value throws
    // NumberFormatException; the result is true for 4390 or higher.
    return Integer.valueOf(bootstrapManager.getBuildNumber()) >= 4390;
  }
}
