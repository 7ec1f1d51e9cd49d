package fr.lanrotec.confluence.plugins.api.util;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 
 * 
 * Utils class that provide information about user.<br>
 * 
 */
@SuppressWarnings("deprecation")
public class SPGUserUtils implements Serializable {

  /**
   * The class holds only static members. Serializable has no effect on the helpers.
   */
  private static final long serialVersionUID = 1L;
  /**
   * Returned when there is no current user or the page has no creator.
   */
  private static final String ANONYMOUS_USERNAME = "Anonymous";

  /**
   * Is the current confluence build is an up to date build.
   */
  public static boolean isDeprecatedUser() {
    BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
    // Throws NumberFormatException if the build number is not numeric. True means build 4390 or
    // later, which selects the getCreator and getUserByName branch in the methods below.
    return (Integer.valueOf(bootstrapManager.getBuildNumber()) >= 4390);
  }

  /**
   * Get the current user username.
   */
  public static String getCurrentUser() {
    // Falls back to the anonymous name when no user is authenticated on the current thread.
    String author = ANONYMOUS_USERNAME;
    User user = AuthenticatedUserThreadLocal.get();
    if (user != null) {
      author = user.getName();
    }
    return author;
  }

  /**
   * Return the current connected user name, alias: User ID. Same as the method getCurrentUser().
   */

  public static String getCurrentUserName() {
    String author = ANONYMOUS_USERNAME;
    User user = AuthenticatedUserThreadLocal.get();
    if (user != null) {
      author = user.getName();
    }
    return author;
  }

  /**
   * Get a specific page creator username.
   * @param page The page for which you want to know the creator.
   */
  public static String getUserName(Page page) {

    // Each branch looks up the creator through the user accessor call that matches the build
    // check.
    UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
    if (isDeprecatedUser()) {
      if (page.getCreator() != null) {
        if (userAccessor.getUserByName(page.getCreator().getName()) != null) {
          return page.getCreator().getName();
        } else {
          // The creator is recorded on the page but cannot be resolved, so the localized
          // "unknown.name" text is returned with the stored name filled in.
          return ConfluenceActionSupport.getTextStatic("unknown.name", new Object[] { page.getCreator().getName() });
        }
      } else {
        return ANONYMOUS_USERNAME;
      }
    } else {
      String pageCreator = page.getCreatorName();
      if (pageCreator != null) {
        if (userAccessor.getUser(pageCreator) != null) {
          return pageCreator;
        } else {
          return ConfluenceActionSupport.getTextStatic("unknown.name", new Object[] { pageCreator });
        }
      } else {
        return ANONYMOUS_USERNAME;
      }
    }
  }

  /**
   * Get the creator name of a specific page.
   */

  public static String getPageCreatorName(Page page){
	  // Unlike getUserName, this does no build check and always reads the creator through
	  // getCreator.
	  UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
	  ConfluenceUser pageCreator = page.getCreator();
	  if (pageCreator != null) {
		  String pageCreatorStr = pageCreator.getName();
		  if (userAccessor.getUserByName(pageCreatorStr) != null) {
			  return pageCreatorStr;
		  } else {
			  return ConfluenceActionSupport.getTextStatic("unknown.name", new Object[]{pageCreatorStr});
		  }
	  }else {
		  return ANONYMOUS_USERNAME;
	  }
  }
  
  /**
   * Get the number of different creators in a list of pages.
   */

  public static Integer getCreatorsCountForPages(List<Page> pageList){
	  // Names are de-duplicated, and all pages without a creator count once as the anonymous name.
	  // For example, pages by a, a and none give 2.
	  Set<String> listofPageCreators = new HashSet<String>();
	  for(Page page : pageList){
		  
		  User pageCreator = page.getCreator();
		  if (pageCreator != null) {
			  listofPageCreators.add(pageCreator.getName());
		  } else{
			  listofPageCreators.add(ANONYMOUS_USERNAME);
		  }
	  }
	  return listofPageCreators.size();
  }
  
  
  /**
   * Get the profile picture path of the creator of a specific page.
   * @param page The page for which you want to know the creator profile picture.
   */
  public static String getProfilPicture(Page page) throws EntityException {

    UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
    UserManager userManager = (UserManager) ContainerManager.getComponent("userManager");
    if (isDeprecatedUser()) {
      if (page.getCreator() != null) {
        if (userAccessor.getUserByName(page.getCreator().getName()) != null) {
          // An unresolved creator or an absent creator both get the default anonymous picture
          // path.
          return (userAccessor.getUserProfilePicture(userManager.getUser(page.getCreator().getName()))).getDownloadPath();
        } else {
          return "/images/icons/profilepics/anonymous.png";
        }
      } else {
        return "/images/icons/profilepics/anonymous.png";
      }
    } else {
      String pageCreator = page.getCreatorName();
      if (pageCreator != null) {
        if (userAccessor.getUser(pageCreator) != null) {
          return (userAccessor.getUserProfilePicture(userAccessor.getUser(pageCreator))).getDownloadPath();
        } else {
          return "/images/icons/profilepics/anonymous.png";
        }
      } else {
        return "/images/icons/profilepics/anonymous.png";
      }
    }
  }

  /**
   * Get the fullname of a specific page creator.
   * @param page The page from wich we want to get The creator name.
   */
  public static String getFullname(Page page) {
    UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
    if (isDeprecatedUser()) {
      if (page.getCreator() != null) {
        if (userAccessor.getUserByName(page.getCreator().getName()) != null) {
          return page.getCreator().getFullName();
        } else {
          return ConfluenceActionSupport.getTextStatic("unknown.name", new Object[] { page.getCreator().getName() });
        }
      } else {
        return ANONYMOUS_USERNAME;
      }
    } else {
      String pageCreator = page.getCreatorName();
      if (pageCreator != null) {
        if (userAccessor.getUser(pageCreator) != null) {
          // Looks the user up a second time to read the full name once existence is confirmed.
          return userAccessor.getUser(pageCreator).getFullName();
        } else {
          return ConfluenceActionSupport.getTextStatic("unknown.name", new Object[] { pageCreator });
        }
      } else {
        return ANONYMOUS_USERNAME;
      }
    }
  }

  /**
   * Get the fullname of a specified user.
   * @param userID Username of the user.
   */
  public static String getUserFullname(String userID) {
    UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
    if (isDeprecatedUser()) {
      // An unknown user id yields the localized "unknown.name" text rather than null.
      if (userAccessor.getUserByName(userID) != null) {
        return userAccessor.getUserByName(userID).getFullName();
      } else {
        return ConfluenceActionSupport.getTextStatic("unknown.name", new Object[] { userID });
      }
    } else {
      if (userAccessor.getUser(userID) != null) {
        return userAccessor.getUser(userID).getFullName();
      } else {
        return ConfluenceActionSupport.getTextStatic("unknown.name", new Object[] { userID });
      }
    }
  }

  /**
   * Get the profile picture of a specific user.
   * @param userID Username of the user.
   */
  public static String getUserProfilPicture(String userID) throws EntityException {
    UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
    UserManager userManager = (UserManager) ContainerManager.getComponent("userManager");
    if (isDeprecatedUser()) {
      if (userAccessor.getUserByName(userID) != null) {
        // The picture is read from the user manager's user in this branch, and from the accessor's
        // user in the other branch.
        return (userAccessor.getUserProfilePicture(userManager.getUser(userID))).getDownloadPath();
      } else {
        return "/images/icons/profilepics/anonymous.png";
      }
    } else {
      if (userAccessor.getUser(userID) != null) {
        return (userAccessor.getUserProfilePicture(userAccessor.getUser(userID))).getDownloadPath();
      } else {
        return "/images/icons/profilepics/anonymous.png";
      }
    }
  }

}
