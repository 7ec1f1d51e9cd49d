/*
 * Renders a space-level contributors table from every discussion stored for the current space. It
 * counts comments per commenter across those discussions' pages, then counts how many of each
 * commenter's comments appear in the discussions' resolved-comment lists. Both counts are keyed by
 * user name and put into a Velocity context with the sorted contributor set, a build-number flag,
 * the space key and the base URL. LicensedMacro reaches executeWithLicense only after its license
 * gate passes.
 */
package fr.lanrotec.confluence.plugins.discussion.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import fr.lanrotec.confluence.plugins.discussion.model.User;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;
import fr.lanrotec.confluence.plugins.discussion.model.utils.UserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Macro to display contributors for a space.
 */
public class DiscussionSpaceContributors extends LicensedMacro {
	/**
	 * Classpath location of the Velocity template that receives the context built in
	 * executeWithLicense.
	 */
	private final String CONTRIBUTORS_TEMPLATE = "templates/macros/discussionContributors.vm";
	private SettingsManager settingsManager;
	private PageManager pageManager;
	private CommentManager commentManager;
	
	/**
	 * Field-injected after construction, so it is null inside the constructor and only usable from
	 * executeWithLicense.
	 */
	@Autowired
	private DiscussionDAO discussionDAO;

	/**
	 * The license manager goes to LicensedMacro, which uses it to decide whether
	 * executeWithLicense runs; the other managers serve the base URL, page and comment lookups.
	 */
	public DiscussionSpaceContributors (ThirdPartyPluginLicenseStorageManager licenseManager, SettingsManager settingsManager,PageManager pageManager, CommentManager commentManager)
	{
		super(licenseManager);
		this.settingsManager = settingsManager;
		this.pageManager = pageManager;
		this.commentManager = commentManager;
	}
	
	@Override
	public String executeWithLicense(Map<String, String> parameters, String body,
			ConversionContext context) throws MacroExecutionException {
		Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
		String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		String spaceKey = context.getSpaceKey();
		// Get all discussion for space
		List<Discussion> discussionListInSpace = discussionDAO.getAllForSpaceKey(spaceKey,Discussion.class);
		Iterator<User> itr_user;
		// A sorted set, so users that compare equal collapse into one entry, while
		// temp_contributors keeps one name per comment so the names can be counted.
		Set<User> contributors = new TreeSet<User>();
		List<String> temp_contributors = new ArrayList<String>();
		Map<String,Integer> nbCommentContributor = new HashMap<String,Integer>();
		for (Discussion currentDiscussion : discussionListInSpace)
		{
			// Discussions whose page no longer exists are skipped, so they add no contributors and
			// no comment counts.
			if (pageManager.getPage(currentDiscussion.getPageId()) != null)
			{
			
				for (Comment currComment : pageManager.getPage(currentDiscussion.getPageId()).getComments())
				{
					contributors.add(UserUtils.getDiscussionUserForConfluenceUser(currComment.getCreator()));
					temp_contributors.add(UserUtils.getDiscussionUserForConfluenceUser(currComment.getCreator()).getName());
				
				}
				// temp_contributors is never cleared between discussions, so each pass recounts
				// totals over all pages seen so far; after the last discussion every contributor
				// holds a space-wide total, e.g. two comments on one page and one on another give
				// 3.
				itr_user = contributors.iterator();
				while (itr_user.hasNext())
				{
					User current_user = itr_user.next();
					nbCommentContributor.put(current_user.getName(), java.util.Collections.frequency(temp_contributors, current_user.getName()));
				}
			}
		}
		
		List<String> temp_nbAcceptedCommentContributor = new ArrayList<String>();
		Map<String,Integer> nbAcceptedCommentContributor = new HashMap<String,Integer>();
		for (Discussion currentDiscussion : discussionListInSpace)
		{
			for (String commentId : DiscussionUtils.getResolvedCommentsIdsAsList(currentDiscussion))
			{
				// Empty ids and ids whose comment no longer exists are skipped, while a
				// non-numeric id makes Long.parseLong throw NumberFormatException out of the
				// macro.
				if (!commentId.isEmpty() && commentManager.getComment(Long.parseLong(commentId))!=null)
				{
				temp_nbAcceptedCommentContributor.add(UserUtils.getDiscussionUserForConfluenceUser(commentManager.getComment(Long.parseLong(commentId)).getCreator()).getName());
				}
			}
			// Accepted counts are keyed only by users already in contributors, so the author of a
			// resolved comment who commented on no existing discussion page gets no entry, and a
			// contributor with nothing resolved gets 0.
			itr_user = contributors.iterator();
			while (itr_user.hasNext())
			{
				User current_user = itr_user.next();
				nbAcceptedCommentContributor.put(current_user.getName(), java.util.Collections.frequency(temp_nbAcceptedCommentContributor, current_user.getName()));
			}
		}
		contextMap.put("nbAcceptedCommentContributor", nbAcceptedCommentContributor);
		contextMap.put("nbCommentContributor", nbCommentContributor);
		contextMap.put("contributors", contributors);
		contextMap.put("isDeprecatedUser", isDeprecatedUser());
		contextMap.put("spaceKey", spaceKey);
		contextMap.put("baseUrl", baseUrl);
		return VelocityUtils.getRenderedTemplate(CONTRIBUTORS_TEMPLATE, contextMap);
	}

	/**
	 * No body and block output: the macro is placed without content and renders as a block
	 * element.
	 */
	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	/**
	 * Reads the build number from the bootstrap manager on every call and parses it as an integer,
	 * so a non-numeric build number throws NumberFormatException; the result reaches the template
	 * as isDeprecatedUser.
	 */
	public static boolean isDeprecatedUser() {
    	BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
		return  Integer.valueOf(bootstrapManager.getBuildNumber()) >= 4390;
    }
	
	
}
