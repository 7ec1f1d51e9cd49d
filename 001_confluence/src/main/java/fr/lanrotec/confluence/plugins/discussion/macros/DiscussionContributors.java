/*
 * Renders the contributors of the discussion on the page where the macro sits, as a Velocity
 * template. It collects each distinct comment author into a sorted set and counts how many
 * comments each one wrote. It also counts how many of the discussion's resolved comments each of
 * those authors wrote. Both counts are passed to the template as maps keyed by user name.
 */
package fr.lanrotec.confluence.plugins.discussion.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import fr.lanrotec.confluence.plugins.discussion.model.User;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;
import fr.lanrotec.confluence.plugins.discussion.model.utils.UserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionContributors extends LicensedMacro {
    /**
     * Classpath location of the Velocity template that receives the context map built in
     * executeWithLicense.
     */
    private final String CONTRIBUTORS_TEMPLATE = "templates/macros/discussionContributors.vm";
    private SettingsManager settingsManager;
    private PageManager pageManager;
    private CommentManager commentManager;

    /**
     * Injected by Spring after construction, so it is null inside the constructor; only
     * executeWithLicense uses it.
     */
    @Autowired
    private DiscussionDAO discussionDAO;

    public DiscussionContributors(
            final ThirdPartyPluginLicenseStorageManager licenseManager,
            final SettingsManager settingsManager, PageManager pageManager, CommentManager commentManager) {
        super(licenseManager);
        this.settingsManager = settingsManager;
        this.pageManager = pageManager;
        this.commentManager = commentManager;
    }

    @Override
    public String executeWithLicense(final Map<String, String> parameters, final String body, final ConversionContext context) throws MacroExecutionException {
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        String baseUrl = this.settingsManager.getGlobalSettings().getBaseUrl();
        String spaceKey = context.getSpaceKey();
        // The page is found from the render context's space key and page title, so the macro reads
        // the comments of the page it sits on. None is found for a blog post or an unsaved draft,
        // which then lists no contributors.
        Page page = pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle());
        // The discussion is null when there is no page or no discussion record for the page's id.
        Discussion discussion = page == null ? null : discussionDAO.getDiscussionForPageId(page.getId());
        // A TreeSet with no comparator sorts and deduplicates by the User type's natural ordering,
        // so User must be Comparable, or adding one throws ClassCastException.
        Set<User> contributors = new TreeSet<>();
        // Keeps one name per comment, duplicates included, so Collections.frequency can count
        // comments per author. Example: comments by alice, bob, alice give [alice, bob, alice],
        // and the counts become alice=2, bob=1.
        List<String> temp_contributors = new ArrayList<>();
        Map<String, Integer> nbCommentContributor = new HashMap<>();
        for (Comment comment : page == null ? Collections.<Comment>emptyList() : page.getComments()) {
            contributors.add(UserUtils.getDiscussionUserForConfluenceUser(comment.getCreator()));
            temp_contributors.add(UserUtils.getDiscussionUserForConfluenceUser(comment.getCreator()).getName());
        }
        Iterator<User> itr = contributors.iterator();
        while (itr.hasNext()) {
            User user = itr.next();
            // Collections.frequency scans the whole list for each user, so the work grows with
            // users times comments.
            nbCommentContributor.put(user.getName(), Collections.frequency(temp_contributors, user.getName()));
        }
        List<String> temp_nbAcceptedCommentContributor = new ArrayList<>();
        Map<String, Integer> nbAcceptedCommentContributor = new HashMap<>();
        for (String acceptedCommentId : DiscussionUtils.getResolvedCommentsIdsAsList(discussion)) {
            // Empty ids and ids whose comment no longer exists are skipped. A non-numeric id makes
            // Long.parseLong throw NumberFormatException and aborts the render.
            if(!acceptedCommentId.isEmpty() && commentManager.getComment(Long.parseLong(acceptedCommentId)) != null) {
                temp_nbAcceptedCommentContributor.add(UserUtils.getDiscussionUserForConfluenceUser(commentManager.getComment(Long.parseLong(acceptedCommentId)).getCreator()).getName());
            }
        }
        itr = contributors.iterator();
        while (itr.hasNext()) {
            User user = itr.next();
            // Every page contributor gets an entry, 0 if none of their comments is resolved. A
            // resolved comment whose author has no comment on the page gets no entry.
            nbAcceptedCommentContributor.put(user.getName(), Collections.frequency(temp_nbAcceptedCommentContributor, user.getName()));
        }
        contextMap.put("nbAcceptedCommentContributor", nbAcceptedCommentContributor);
        contextMap.put("nbCommentContributor", nbCommentContributor);
        contextMap.put("contributors", contributors);
        contextMap.put("isDeprecatedUser", UserUtils.isDeprecatedUser());
        contextMap.put("spaceKey", spaceKey);
        contextMap.put("baseUrl", baseUrl);
        return VelocityUtils.getRenderedTemplate(CONTRIBUTORS_TEMPLATE, contextMap);
    }

    /**
     * The macro takes no body.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    /**
     * The output is rendered as a block element rather than inline.
     */
    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
