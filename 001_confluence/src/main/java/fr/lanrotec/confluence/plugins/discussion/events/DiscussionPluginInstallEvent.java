/*
 * Runs a one-time migration when the plugin with key DISCUSSION_PLUGIN_KEY is installed, turning
 * per-space discussion data kept in Bandana maps into Discussion records. The constructor stores
 * its collaborators and registers with the event publisher; destroy unregisters. On install it
 * first seeds the global hide_button_discussion metadata and then stops if the global migrated
 * flag is set. Otherwise it groups all discussion-blueprint pages by space and migrates each space
 * not yet flagged, creating an index page and one Discussion per page. The global flag is set only
 * when no space failed, so a later install retries the failed spaces.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintManager;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.LabelUtil;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleCompleteKey;

import fr.lanrotec.confluence.plugins.api.util.SPGSearchUtils;
import fr.lanrotec.confluence.plugins.api.util.SPGUserUtils;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionMetadataDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionStatus;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionType;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionPluginInstallEvent implements DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(DiscussionPluginInstallEvent.class);
	/**
	 * This label marks discussion pages, and the search driving the migration looks for it.
	 */
	private static final String LABEL = "discussion-blueprint";
	/**
	 * The global key marks the whole migration as done; it is written at the end only if every
	 * space succeeded.
	 */
	private static final String IS_ALL_DATA_MIGRATED_KEY = "fr.lanrotec.confluence.plugins.discussion.v215.all.data.isMigrated";
	private static final String IS_ALL_PAGES_MOVED_UNDER_UNCATEGORIZE_PAGE = "fr.lanrotec.confluence.plugins.discussion.v22.all.pages.isMoved";
	/**
	 * The per-space key is stored in each space's own Bandana context and marks that one space as
	 * migrated.
	 */
	private static final String IS_SPACE_DATA_MIGRATED_KEY = "fr.lanrotec.confluence.plugins.discussion.v215.space.data.isMigrated";

	public final static String DISCUSSION_PLUGIN_KEY = "fr.lanrotec.confluence.plugins.discussion";

	private EventPublisher eventPublisher;
	private BandanaManager bandanaManager;
	private SpaceManager spaceManager;
	private ContentBlueprintManager contentBlueprintManager;
	private BlueprintManager blueprintManager;
	private LabelManager labelManager;
	private PageManager pageManager;

	private DiscussionMetadataDAO discussionMetadataDAO;

	@Autowired
	private DiscussionDAO discussionDAO;

	public DiscussionPluginInstallEvent(final DiscussionMetadataDAO discussionMetadataDAO,
			BlueprintManager blueprintManager,
			ContentBlueprintManager contentBlueprintManager,
			PageManager pageManager,
			final EventPublisher eventPublisher, BandanaManager bandanaManager,
			SpaceManager spaceManager, LabelManager labelManager) {
		this.discussionMetadataDAO = discussionMetadataDAO;
		this.eventPublisher = eventPublisher;
		this.bandanaManager = bandanaManager;
		this.blueprintManager = blueprintManager;
		this.spaceManager = spaceManager;
		this.contentBlueprintManager = contentBlueprintManager;
		this.labelManager = labelManager;
		this.pageManager = pageManager;
		this.eventPublisher.register(this);
	}

	@EventListener
	public void onPluginInstallEvent(PluginInstallEvent event) {
		if (event.getPluginKey().equals(DISCUSSION_PLUGIN_KEY)) {
			
			/*
			 * At install, hide button discussion by default
			 */
			if(this.discussionMetadataDAO.getDiscussionMeta("global", "global", "hide_button_discussion") == null){
				this.discussionMetadataDAO.createDiscussionMetadata("global", "global", "hide_button_discussion", "true");
			}
			
			// We first check if data have not already been migrated
			if (this.bandanaManager.getValue(new ConfluenceBandanaContext(), IS_ALL_DATA_MIGRATED_KEY) != null) {
				log.debug("All bandana data have already been migrated");
				return;
			}
			// Any space that throws clears this, and the global flag is written only if it stays
			// true.
			boolean isAlldataMigrated = true;
			log.info("Launching data migration ...");
			// Only spaces holding at least one labelled page appear as keys, so no other space is
			// visited or flagged.
			Map<String, List<Page>> objectsBySpace = SPGSearchUtils
					.searchAllPagesForLabels(LABEL, null);
			for (String spaceKey : objectsBySpace.keySet()) {
				// The try covers a single space: an exception logs it and moves on to the next
				// space without writing that space's flag.
				try {

				
				Space space = this.spaceManager.getSpace(spaceKey);

				// A space that is already flagged is skipped entirely, which lets a retry after a
				// partial failure resume with the remaining spaces.
				if (this.bandanaManager.getValue(
						new ConfluenceBandanaContext(spaceKey),
						IS_SPACE_DATA_MIGRATED_KEY) == null) {
					log.info("Migrating data for space : " + space.getName());

					// The five legacy maps are keyed by page id as a string, and any of them may
					// be null when the space never stored it.
					@SuppressWarnings("unchecked")
					Map<String, String> qaStatus = (Map<String, String>) this.bandanaManager.getValue(
									new ConfluenceBandanaContext(spaceKey),
									"qaStatus");
					@SuppressWarnings("unchecked")
					Map<String, List<String>> qaCommentsAccepted = (Map<String, List<String>>) this.bandanaManager.getValue(
									new ConfluenceBandanaContext(spaceKey),
									"qaCommentsAccepted");
					@SuppressWarnings("unchecked")
					Map<String, Boolean> discussionArchived = (Map<String, Boolean>) this.bandanaManager.getValue(
									new ConfluenceBandanaContext(spaceKey),
									"discussionArchived");
					@SuppressWarnings("unchecked")
					Map<String, Boolean> discussionType = (Map<String, Boolean>) this.bandanaManager.getValue(
									new ConfluenceBandanaContext(spaceKey),
									"discussionType");
					@SuppressWarnings("unchecked")
					Map<String, Integer> viewDiscussion = (Map<String, Integer>) this.bandanaManager.getValue(
									new ConfluenceBandanaContext(spaceKey),
									"viewDiscussion");

					// A space whose discussionType map is missing or empty gets no index page and
					// no records, but it is still flagged as migrated below.
					if (discussionType != null && !discussionType.isEmpty()) {

						// Creating the index page
						ContentBlueprint blueprint = this.contentBlueprintManager
								.getPluginBlueprint(new ModuleCompleteKey(
										"fr.lanrotec.confluence.plugins.discussion:discussion-blueprint"));
						// The index page is built from the plugin's discussion blueprint, pinned
						// in the space, and then stored as the space's discussion index.
						Page index = this.blueprintManager
								.createAndPinIndexPage(blueprint, space);
						DiscussionUtils.setDiscussionSpaceIndex(spaceKey, index);

						// Fetching all pages with label "discussion-blueprint"
						List<Page> discussionPageList = objectsBySpace
								.get(spaceKey);
						log.debug(discussionPageList.size()
								+ " discussion(s) is/are found in the space  "
								+ spaceKey);

						// Migrating all discussion in the current space
						for (Page discussionPage : discussionPageList) {
							String pageId = discussionPage.getIdAsString();

							/*
							 * Avoiding discussion that are already migrated
							 */
							if (this.discussionDAO
									.getDiscussionForPageId(discussionPage
											.getId()) != null) {
								continue;
							}

							log.debug("Migrating discussion "
									+ discussionPage.getTitle());

							// Determine type of document
							DiscussionType type = DiscussionType.DISCUSSION; // by
																				// default
							if (discussionType
											.containsKey(pageId)
									&& discussionType
											.get(pageId)) {
								type = DiscussionType.QUESTION;
							}
							// The record starts with the page's creator name and creation date,
							// and the remaining fields are set before the single save below.
							Discussion discussion = this.discussionDAO.createDiscussion(
									discussionPage.getId(),
									SPGUserUtils
											.getPageCreatorName(discussionPage),
									type, spaceKey, discussionPage
											.getCreationDate(), null);

							// Discussion Archived
							if (discussionArchived != null
									&& discussionArchived
											.containsKey(pageId)) {
								discussion
										.setArchived(discussionArchived
												.get(pageId));
							} else { // Not archived by default
								discussion.setArchived(false);
							}

							// Discussion Status
							if (qaStatus != null) {
								String statusStr = qaStatus
										.get(pageId);
								DiscussionStatus status = null;
								if (statusStr != null
										&& !statusStr.isEmpty()) {
									if (statusStr
											.equalsIgnoreCase("new")) {
										status = DiscussionStatus.NEW;
									} else if (statusStr
											.equalsIgnoreCase("discuss")) {
										status = DiscussionStatus.IN_DISCUSS;
									} else if (statusStr
											.equalsIgnoreCase("resolved")) {
										status = DiscussionStatus.RESOLVED;
									} else {
										status = DiscussionStatus.NEW;
									}
									discussion.setStatus(status);
								} else if(discussionPage.getComments().size() > 0){
									discussion.setStatus(DiscussionStatus.IN_DISCUSS);
								}
							}

							// Discussion Views
							if (viewDiscussion != null
									&& viewDiscussion.containsKey(pageId)) {
								// A stored view count is copied as is, and a page with no entry
								// starts at 0 views.
								discussion.setViews(viewDiscussion
										.get(pageId));
							} else {
								discussion.setViews(0);
							}

							// Resolved Comments
							if (qaCommentsAccepted != null
									&& qaCommentsAccepted
											.containsKey(pageId)) {
								// Accepted comment ids are joined with commas, e.g. ["12", "34"]
								// becomes "12,34"; without an entry the field stays unset.
								discussion.setResolvedCommentsId(StringUtils
										.join(qaCommentsAccepted
												.get(pageId), ","));

							}

							// The record is saved before the page gets its
							// uncategorized-discussion label, so a failure while labelling still
							// leaves the record persisted.
							discussion.save();
							
							
							/*
							 * Adding a label on old articles to 
							 * incidate that they need to be re-moved under uncategorized page
							 */
							LabelUtil.addLabel("uncategorized-discussion", this.labelManager, discussionPage);

						}
					}

					// The space flag is written only after every page is handled, so a space that
					// throws partway through stays unflagged and is retried on the next install.
					this.bandanaManager.setValue(
							new ConfluenceBandanaContext(spaceKey),
							IS_SPACE_DATA_MIGRATED_KEY, 1);
					log.info("All data for space : " + space.getName()
							+ " have been migrated.");
				}
				} catch (Exception e) {
					log.error("Error while migrationg space " + spaceKey + " , it will be skipped", e);
					isAlldataMigrated = false;
				}
			}
			// A single failed space keeps the global flag unset, and later installs then repeat
			// the check for every unflagged space.
			if(isAlldataMigrated){
				this.bandanaManager.setValue(
					new ConfluenceBandanaContext(),
					IS_ALL_DATA_MIGRATED_KEY, 1);
			}
			
			log.info("All discussion data have been migrated succesfully.");
		}
	}

	/**
	 * Unregistering matches the registration in the constructor, so a disposed bean receives no
	 * further install events.
	 */
	public void destroy() throws Exception {
		eventPublisher.unregister(this);

	}

}
