/*
 * Converts Confluence users into the plugin's own User model, filling in the login name, full name
 * and profile-picture download path, and compares the server build number with a fixed threshold.
 * Each method fetches UserAccessor from the Spring container on every call. The lookup methods
 * return an empty User instead of null when no Confluence user is available.
 */
package fr.lanrotec.confluence.plugins.discussion.model.utils;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;

import fr.lanrotec.confluence.plugins.discussion.model.User;

public final class UserUtils {

    public static final User getUserFromUserName(String userName) {

        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        ConfluenceUser atlUser = userAccessor.getUserByName(userName);
        // An unknown user name gives an empty User, so callers never receive null here.
        if (atlUser == null) {
            return new User();
        } else {
            return new User(atlUser.getName(), atlUser.getFullName(),
                    userAccessor.getUserProfilePicture(atlUser).getDownloadPath());
        }
    }

    public static User getDiscussionUserForConfluenceUser(ConfluenceUser atlUser) {
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        User user = new User();
        // A user with no email is treated like a missing user, and the method returns an empty
        // User.
        if (atlUser != null && atlUser.getEmail() != null) {
            user.setCompleteName(atlUser.getFullName());
            user.setName(atlUser.getName());
            user.setProfilPicture(userAccessor.getUserProfilePicture(atlUser).getDownloadPath());
        }
        return user;
    }

    public static User getDiscussionUserForConfluencePage(Long pageId) {
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        // Uses the creator of the page with this id. A null pageId makes longValue throw a
        // NullPointerException.
        com.atlassian.user.User atlUser = pageManager.getPage(pageId.longValue()).getCreator();
        User user = new User();
        if (atlUser != null) {
            user.setCompleteName(atlUser.getFullName());
            user.setName(atlUser.getName());
            user.setProfilPicture(userAccessor.getUserProfilePicture(atlUser).getDownloadPath());
        }
        return user;
    }

    public static boolean isDeprecatedUser() {
        BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
        // The build number string is parsed with Integer.valueOf, which throws
        // NumberFormatException for a non-numeric value.
        return (Integer.valueOf(bootstrapManager.getBuildNumber()) >= 4390);
    }
}
