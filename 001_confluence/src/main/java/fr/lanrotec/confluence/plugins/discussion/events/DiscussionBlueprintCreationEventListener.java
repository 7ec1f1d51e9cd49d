/*
 * Turns a page created from the discussion blueprint into a tracked discussion and ignores pages
 * from other blueprints. The handler ensures a global metadata flag exists and finds or creates
 * the space's discussion index page. It then labels the page and reparents it under the index, the
 * unclassified page or a category index page. After that it stores the Discussion row, propagates
 * edit restrictions, applies user labels and sends notifications to category managers and
 * stakeholders. The listener registers with the EventPublisher in its constructor and unregisters
 * in destroy. The DAOs and MetadataManager are field-injected, so they are set only once Spring
 * wiring completes.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.extensions.BlueprintDescriptor;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.LabelUtil;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;

import fr.lanrotec.confluence.plugins.discussion.actions.DiscussionSendNotification;
import fr.lanrotec.confluence.plugins.discussion.manager.MetadataManager;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionMetadataDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionType;
import fr.lanrotec.confluence.plugins.discussion.model.utils.CategoryUtils;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionBlueprintCreationEventListener implements DisposableBean {
    /**
     * Compared with each event's complete blueprint key. Any other blueprint skips all work and
     * produces only the two debug log lines.
     */
    private final static String DISCUSSION_KEY = "fr.lanrotec.confluence.plugins.discussion:discussion-blueprint";

    public static final String PLUGIN_KEY = "fr.lanrotec.confluence.plugins.discussion";

    /**
     * Added to every discussion page. The comment listeners test a page's labels for this value to
     * decide whether the page is a discussion.
     */
    public static final String DISCUSSION_BLUEPRINT_DEFAULT_LABEL = "discussion-blueprint";

    private final static Logger log = LoggerFactory.getLogger(DiscussionBlueprintCreationEventListener.class);

    private BlueprintManager blueprintManager;
    private EventPublisher eventPublisher;
    private PageManager pageManager;
    private LabelManager labelManager;
    private LocalNotificationService notificationService;
    private UserAccessor userAccessor;
    private MultiQueueTaskManager taskManager;
    private I18nResolver i18nResolver;

    private DiscussionMetadataDAO discussionMetadataDAO;
    @Autowired
    private DiscussionDAO discussionDAO;
    @Autowired
    private CategoryDAO categoryDAO;
    @Autowired
    private MetadataManager metadataManager;

    public DiscussionBlueprintCreationEventListener(DiscussionMetadataDAO discussionMetadataDAO, MultiQueueTaskManager taskManager,
                                                    BlueprintManager blueprintManager, EventPublisher eventPublisher, LabelManager labelManager,
                                                    I18nResolver i18nResolver, PageManager pageManager, LocalNotificationService notificationService, UserAccessor userAccessor) {
        eventPublisher.register(this);
        this.discussionMetadataDAO = discussionMetadataDAO;
        this.blueprintManager = blueprintManager;
        this.eventPublisher = eventPublisher;
        this.labelManager = labelManager;
        this.pageManager = pageManager;
        this.i18nResolver = i18nResolver;
        this.userAccessor = userAccessor;
        this.notificationService = notificationService;
        this.taskManager = taskManager;
    }

    @EventListener
    public void onBlueprintCreateEvent(BlueprintPageCreateEvent event) {
        log.debug("[DiscussionBlueprintCreationEventListener.onBlueprintCreateEvent] - START");

        final String spaceKey = event.getPage().getSpace().getKey();
        final String moduleCompleteKey = event.getBlueprintKey().getCompleteKey();
        final Map<String, Object> blueprintContext = event.getContext();

        // if discussion blueprint create event
        if (moduleCompleteKey.equals(DISCUSSION_KEY)) {
            // store the global "hide_button_discussion" setting on first creation
            if (discussionMetadataDAO.getDiscussionMeta("global", "global", "hide_button_discussion") == null) {
                // Written only on the first discussion creation anywhere. Once any value exists
                // for this global key, it is left as it is, even if it was later changed from
                // "true".
                discussionMetadataDAO.createDiscussionMetadata("global", "global", "hide_button_discussion", "true");
            }

            Page currentPage = event.getPage();
            final String currentPageTitle = currentPage.getTitle();
            // Reloads the page by space key and title instead of using event.getPage() directly,
            // then refreshes it. The reloaded instance is the one labelled, moved, stored and used
            // for notifications below.
            Page newPage = pageManager.getPage(spaceKey, currentPageTitle);
            pageManager.refreshPage(newPage);

            // get discussion index page of the space or create it if not exists
            Page indexPage = DiscussionUtils.getDiscussionSpaceIndex(spaceKey);
            // DiscussionUtils keeps the index page per space key. When none is found, the
            // blueprint's index page is created and pinned in the space and then stored, so later
            // creations in the same space reuse it.
            if (indexPage == null) {
                ModuleCompleteKey blueprintModuleKey = new ModuleCompleteKey(PLUGIN_KEY, "discussion-blueprint");
                BlueprintDescriptor blueprintDescriptor = blueprintManager.getBlueprintDescriptor(blueprintModuleKey);
                indexPage = blueprintManager.createAndPinIndexPage(blueprintDescriptor, newPage.getSpace());
                DiscussionUtils.setDiscussionSpaceIndex(spaceKey, indexPage);
            }

            // Used only when the page is moved under its category, to find or create that
            // category's index page.
            final String indexPrefix = metadataManager.getDiscussionSpacePrefix(spaceKey);

            // BlueprintContext values

            //for general tab
            DiscussionCategory category = (DiscussionCategory) blueprintContext.get("discussionCreatedPageCategory");
            // Context values are read by key and cast. An absent key gives null, which each branch
            // below handles; a value of another type would throw ClassCastException here.
            DiscussionType type = (DiscussionType) blueprintContext.get("discussionCreatedPageType");
            String[] additionalLabels = (String[]) blueprintContext.get("discussionCreatedPageAdditionalLabels");
            // The move is applied only when this value is exactly "on"; null or any other text
            // leaves the page under the space index.
            String moveUnderAssociatedPage = (String) blueprintContext.get("discussionMoveUnderAssociatedPage");

            //for notification tab
            SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
            // The acting user is resolved from the request thread and becomes the sender of every
            // notification below.
            ConfluenceUser currentUser = userAccessor.getUserByName(AuthenticatedUserThreadLocal.getUsername());
            String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
            String questionChecked = (String) blueprintContext.get("isQuestion");
            String questionContent = (String) blueprintContext.get("questionContent");
            String stackholders = (String) blueprintContext.get("stakeholders");

            // adding generic "discussion-blueprint" label to identify discussions newPage purposes only
            LabelUtil.addLabel(DISCUSSION_BLUEPRINT_DEFAULT_LABEL, labelManager, newPage);
            // no category associated to the page
            if (category == null) {
                // An uncategorized page gets this extra label. It then goes under the unclassified
                // page when the move is requested, otherwise under the space index.
                LabelUtil.addLabel("uncategorized-discussion", labelManager, newPage);
                if (moveUnderAssociatedPage != null && moveUnderAssociatedPage.equals("on")) {
                    Page unclassifiedPage = CategoryUtils.getOrCreateUnclassifiedPage(spaceKey);
                    unclassifiedPage.addChild(newPage);
                } else {
                    indexPage.addChild(newPage);
                }
            } else {
                // moving the discussion under its category page
                if (moveUnderAssociatedPage != null && moveUnderAssociatedPage.equals("on")) {
                    // Both category branches add the same category label and differ only in the
                    // parent. The parent is either the category index page, created on demand with
                    // the space prefix, or the space index.
                    Long categoryIndexPageId = CategoryUtils.getOrCreateCategoryIndexPageId(category, indexPrefix);
                    LabelUtil.addLabel(DiscussionUtils.generateDiscussionPageLabelForCategory(category), labelManager, newPage);
                    pageManager.getPage(categoryIndexPageId).addChild(newPage);
                } else {
                    // adding category label and discussion as child of local discussion index (AKA indexPage)
                    LabelUtil.addLabel(DiscussionUtils.generateDiscussionPageLabelForCategory(category), labelManager, newPage);
                    indexPage.addChild(newPage);
                }
            }

            // creating discussion in the db
            Discussion discussion = discussionDAO.createDiscussion(newPage.getId(), newPage.getCreator().getName(), type, spaceKey,
                    newPage.getCreationDate(), category);

            log.debug("created discussion*****{}", discussion);

            // Sets page restriction
            DiscussionUtils.propagateEditRestrictionsToDiscussionPage(discussion, category);

            // adding labels given by users
            if (additionalLabels != null) {
                // Each user label is added one by one after the generic and category labels.
                for (String singleLabel : additionalLabels) {
                    LabelUtil.addLabel(singleLabel, labelManager, newPage);
                }
            }

            // send notifications to category managers or stackholders
            if (category != null && category.getID() != -1) {
                // A category whose ID is -1 is skipped. Otherwise the category is reloaded through
                // the DAO, so the stored notification flag, managers and name are used rather than
                // the context copy.
                category = categoryDAO.getObject(DiscussionCategory.class, category.getID());

                // notify category managers
                if (category.getNotification().equals("on")) {
                    // Managers are kept as one comma-separated string: "x,y" becomes two
                    // recipients. An empty string sends nothing, and notification must equal "on".
                    if (!category.getManagers().isEmpty()) {
                        String[] namesManagers = category.getManagers().split(",");
                        if (questionChecked == null) {
                            // Missing question flag and content default to "false" and "" before
                            // sending; the stakeholder branches below repeat these defaults.
                            questionChecked = "false";
                        }
                        if (questionContent == null) {
                            questionContent = "";
                        }
                        DiscussionSendNotification.sendNotification(namesManagers, questionChecked, currentUser, questionContent,
                                Long.toString(newPage.getId()), newPage.getTitle(), spaceKey, baseUrl, PLUGIN_KEY, userAccessor,
                                taskManager, notificationService, category.getName());
                    }
                }
            }

            // additionally or instead, notify stackholders
            if (stackholders != null && !stackholders.isEmpty()) {
                // Runs whether or not managers were notified, so a name listed as both manager and
                // stakeholder is passed to sendNotification twice.
                if (category != null && category.getID() != -1) {
                    // With a real category, its reloaded name is passed as the category label of
                    // the notification.
                    category = categoryDAO.getObject(DiscussionCategory.class, category.getID());
                    if (questionChecked == null) {
                        questionChecked = "false";
                    }
                    if (questionContent == null) {
                        questionContent = "";
                    }
                    DiscussionSendNotification.sendNotification(stackholders.split(","), questionChecked, currentUser,
                            questionContent, Long.toString(newPage.getId()), newPage.getTitle(), spaceKey, baseUrl,
                            PLUGIN_KEY, userAccessor, taskManager, notificationService, category.getName());
                } else {
                    if (questionChecked == null) {
                        questionChecked = "false";
                    }
                    if (questionContent == null) {
                        questionContent = "";
                    }
                    // Without a category, or for ID -1, the localized default-category title is
                    // used in its place.
                    DiscussionSendNotification.sendNotification(stackholders.split(","), questionChecked, currentUser, questionContent,
                            Long.toString(newPage.getId()), newPage.getTitle(), spaceKey, baseUrl, PLUGIN_KEY, userAccessor,
                            taskManager, notificationService, i18nResolver.getText("fr.lanrotec.confluence.discussion.categories.default-category.title"));
                }
            }

            log.info("Discussion newPage " + newPage.getTitle() + " created successfully");
        }
        log.debug("[DiscussionBlueprintCreationEventListener.onBlueprintCreateEvent] - END");
    }

    @Override
    public void destroy() throws Exception {
        // Removes this listener from the publisher when Spring destroys the bean, balancing the
        // register call in the constructor.
        this.eventPublisher.unregister(this);
    }
}
