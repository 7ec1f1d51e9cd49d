/* Part of the host stand-in (stubs/): the runner's host-data commands, what the host's own screens do (users, spaces, grants,
 * pages, comments, labels, likes, settings), plus direct SQL and the outbox. Each publishes the host's event where the host does. */
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mywork.service.LocalNotificationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the runner's data commands on a host; each lambda takes positional words and k=v
 * parameters, finds its service by type through the host, and returns the line to print. Pages are
 * named by a numeric id or SPACEKEY:Title. Unknown pages, users, spaces or comments throw
 * IllegalArgumentException, which Host.line prints as an "error:" line before going on with the
 * script. The like command and my: labels read the user that login stored in
 * AuthenticatedUserThreadLocal, so a script must log in before using them.
 */
public final class HostCommands {
    private HostCommands() {
    }

    /** The page named by its id or by SPACEKEY:Title. */
    public static Page page(String ref) {
        PageManager pages = Host.current().service(PageManager.class);
        int colon = ref.indexOf(':');
        Page page = ref.matches("\\d+") ? pages.getPage(Long.parseLong(ref))
                : colon > 0 ? pages.getPage(ref.substring(0, colon), ref.substring(colon + 1)) : null;
        if (page == null) {
            throw new IllegalArgumentException("no page " + ref);
        }
        return page;
    }

    static void register(Host host) {
        host.command("user", (h, args, params) -> {
            ConfluenceUser user = h.service(UserAccessor.class).createUser(args.get(0), args.get(1), args.get(2));
            if (args.size() > 3 && args.get(3).equals("admin")) {
                h.service(SpacePermissionManager.class).grant(SpacePermissionManager.SYSTEM_ADMINISTER, null, user);
            }
            return "user " + user.getName() + (args.size() > 3 ? " (admin)" : "");
        });
        host.command("login", (h, args, params) -> {
            AuthenticatedUserThreadLocal.set(user(args.get(0)));
            return "logged in as " + args.get(0);
        });
        host.command("logout", (h, args, params) -> {
            AuthenticatedUserThreadLocal.set(null);
            return "logged out";
        });
        host.command("space", (h, args, params) -> {
            Space space = h.service(SpaceManager.class).createSpace(args.get(0), args.get(1));
            return "space " + space.getKey() + " (id " + space.getId() + ")";
        });
        host.command("grant", (h, args, params) -> {
            List<String> kinds = List.of("VIEW", "EDIT", "ADMINISTER");
            int kind = kinds.indexOf(args.get(1));
            if (kind < 0) {
                throw new IllegalArgumentException("grant VIEW, EDIT or ADMINISTER, not " + args.get(1));
            }
            String type = List.of(SpacePermissionManager.VIEW, SpacePermissionManager.EDIT, SpacePermissionManager.ADMINISTER).get(kind);
            h.service(SpacePermissionManager.class).grant(type, space(args.get(2)), user(args.get(0)));
            return "granted " + args.get(1) + " on " + args.get(2) + " to " + args.get(0);
        });
        host.command("page", (h, args, params) -> {
            Page parent = params.containsKey("parent") ? page(params.get("parent")) : null;
            Page page = h.service(PageManager.class).createPage(space(args.get(0)), args.get(1), parent, params.get("body"));
            for (String label : params.getOrDefault("labels", "").split(",")) {
                if (!label.isBlank()) {
                    h.service(LabelManager.class).addLabel(page, label(label.trim()));
                }
            }
            return String.valueOf(page.getId());
        });
        host.command("edit", (h, args, params) -> {
            Page page = page(args.get(0));
            h.service(PageManager.class).saveNewVersion(page, p -> {
                p.setTitle(params.getOrDefault("title", p.getTitle()));
                p.setBodyAsString(params.getOrDefault("body", p.getBodyAsString()));
            });
            return "page " + page.getId() + " version " + page.getVersion();
        });
        host.command("move", (h, args, params) -> {
            Page page = page(args.get(0));
            Page parent = page(args.get(1));
            h.service(PageManager.class).movePage(page, parent);
            return "moved " + page.getId() + " under " + parent.getId();
        });
        host.command("trash", (h, args, params) -> {
            Page page = page(args.get(0));
            h.service(PageManager.class).trashPage(page);
            return "trashed " + page.getId();
        });
        host.command("label", (h, args, params) -> {
            Page page = page(args.get(0));
            h.service(LabelManager.class).addLabel(page, label(args.get(1)));
            return "labels of " + page.getId() + ": " + page.getLabels();
        });
        host.command("comment", (h, args, params) ->
                String.valueOf(h.service(CommentManager.class).addCommentToPage(page(args.get(0)), args.get(1)).getId()));
        host.command("uncomment", (h, args, params) -> {
            Comment comment = h.service(CommentManager.class).getComment(Long.parseLong(args.get(0)));
            if (comment == null) {
                throw new IllegalArgumentException("no comment " + args.get(0));
            }
            h.service(CommentManager.class).removeComment(comment);
            return "removed comment " + comment.getId();
        });
        host.command("like", (h, args, params) -> {
            Page page = page(args.get(0));
            if (AuthenticatedUserThreadLocal.get() == null) {
                throw new IllegalArgumentException("log in to like a page");
            }
            h.service(LikeManager.class).addLike(page, AuthenticatedUserThreadLocal.get());
            return "likes of " + page.getId() + ": " + h.service(LikeManager.class).getLikes(page).size();
        });
        host.command("removespace", (h, args, params) -> {
            h.service(SpaceManager.class).removeSpace(space(args.get(0)));
            return "removed space " + args.get(0);
        });
        host.command("bandana", (h, args, params) -> {
            // A value written <...> is the stored form itself (e.g. <long>12</long>); any other value is a string.
            String text = args.get(2);
            Object value = text.startsWith("<") ? BandanaManager.fromXml(text) : text;
            h.service(BandanaManager.class).setValue(new ConfluenceBandanaContext(args.get(0)), args.get(1), value);
            return args.get(0) + " " + args.get(1) + " = " + BandanaManager.toXml(value);
        });
        host.command("sql", (h, args, params) -> h.sql().execute(args.get(0)));
        host.command("outbox", (h, args, params) -> {
            List<Object> sent = new ArrayList<>(h.service(MultiQueueTaskManager.class).getOutbox());
            sent.addAll(h.service(LocalNotificationService.class).getOutbox());
            StringBuilder out = new StringBuilder(sent.size() + " sent");
            sent.forEach(item -> out.append('\n').append(item));
            return out.toString();
        });
    }

    private static ConfluenceUser user(String name) {
        ConfluenceUser user = Host.current().service(UserAccessor.class).getUserByName(name);
        if (user == null) {
            throw new IllegalArgumentException("no user " + name);
        }
        return user;
    }

    static Space space(String key) {
        Space space = Host.current().service(SpaceManager.class).getSpace(key);
        if (space == null) {
            throw new IllegalArgumentException("no space " + key);
        }
        return space;
    }

    /** A label named NAME, or my:NAME for one of the logged-in user's own labels (e.g. my:favourite). */
    private static Label label(String name) {
        if (name.startsWith("my:")) {
            if (AuthenticatedUserThreadLocal.get() == null) {
                throw new IllegalArgumentException("log in to add a label of your own");
            }
            return new Label(0, name.substring(3), "my");
        }
        return new Label(name);
    }
}
