/*
 * Builds one JSON document describing the discussion data of the spaces in a Confluence
 * server-to-cloud app migration, then uploads it as app data under the label
 * "discussionMigration". The migration callback first collects the migrated space keys from the
 * gateway's containers. It then makes ordered passes over those spaces: index or home pages,
 * categories, discussion counts, discussion pages with their comments, uncategorized pages and
 * per-space contributors. Server ids become cloud ids through gateway mappings: "identity:user"
 * keyed by "email/" plus an address, and "confluence:page" or "confluence:comment" keyed by the
 * numeric id as a string. Earlier passes fill SpaceIndexes, categoryMap, GlobalContribMap,
 * currentUserMail and the spaceKeys field, which later passes read, so the passes must keep their
 * order.
 */
package fr.lanrotec.confluence.plugins.discussion.migration;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.json.json.JsonArray;
import com.atlassian.confluence.json.json.JsonNumber;
import com.atlassian.confluence.json.json.JsonObject;
import com.atlassian.confluence.json.json.JsonString;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.UserManager;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.lanrotec.confluence.plugins.discussion.migration.dto.CategoryDTO;
import fr.lanrotec.confluence.plugins.discussion.migration.dto.DiscussionDTO;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Exported as a service and exposed as a named component. Implementing DiscoverableListener lets
 * the app migration framework find it, call onStartAppMigration for each transfer and read the app
 * keys and access scopes from the three getters at the end.
 */
@ExportAsService
@Named
public class DiscussionComponentImpl implements DiscoverableListener {

    private static final Logger log = LoggerFactory.getLogger(DiscussionComponentImpl.class);

    /**
     * Reused only to log each space container as JSON. The user-mapping log in the migration
     * callback builds a fresh mapper instead.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private UserManager userManager;

    private PageManager pageManager;

    private SpaceManager spaceManager;

    private CommentManager commentManager;

    private PermissionManager permissionManager;

    private MigrationDatabaseQueries migrationDatabaseQueries ;

    /**
     * Comma-separated keys of the spaces kept after the index pass, each followed by a comma, for
     * example "A,B,". It is the only input of the discussion-count and discussion queries. Being a
     * field, it can be reassigned inside the forEach lambda that builds it, which a local variable
     * would not allow.
     */
    private String spaceKeys;

    private BandanaManager bandanaManager;

    /**
     * Imported from the host application and used to run each database read of
     * migrationDatabaseQueries inside its own transaction callback.
     */
    @ComponentImport
    private final TransactionTemplate transactionTemplate ;

    /**
     * Used only to look up the localized title of the default uncategorized category page, which
     * is compared against the parent page title of each discussion.
     */
    private I18nResolver i18nResolver ;

    /**
     * Every collaborator comes in by constructor injection, and the constructor only stores them;
     * the ObjectMapper is the one dependency created locally.
     */
    @Inject
    public DiscussionComponentImpl(MigrationDatabaseQueries migrationDatabaseQueries,
                                   UserManager userManager,
                                   PageManager pageManager,
                                   CommentManager commentManager,
                                   BandanaManager bandanaManager,
                                   SpaceManager spaceManager,
                                   PermissionManager permissionManager,
                                   TransactionTemplate transactionTemplate , I18nResolver
                                               i18nResolver) {
        this.migrationDatabaseQueries = migrationDatabaseQueries;
        this.userManager = userManager;
        this.pageManager =pageManager;
        this.commentManager=commentManager;
        this.bandanaManager=bandanaManager;
        this.spaceManager=spaceManager;
        this.permissionManager=permissionManager;
        this.transactionTemplate = transactionTemplate ;
        this.i18nResolver = i18nResolver;

    }

    /**
     * Collects the discussion data of the migrated spaces, maps it to cloud ids and uploads it as app data.
     *
     */

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails) {
        log.info("-- transferId: " + transferId);
        log.debug("migrationDetails :", migrationDetails);

        // Pages through the user mappings five at a time only to log them; nothing from these
        // pages is kept. Later code calls getMappingById for each email it needs. A serialization
        // failure is logged and the loop moves on to the next page.
        PaginatedMapping paginatedMapping = gateway.getPaginatedMapping(transferId, "identity:user", 5);
        while(paginatedMapping.next()) {
            try {
                Map<String, String> mappings = paginatedMapping.getMapping();
                log.info("user mappings = {}", new ObjectMapper().writeValueAsString(mappings));
            } catch (IOException e) {
                log.error("Error retrieving migration mappings", e);
            }
        }

        // Reset at the start of every migration, so keys appended during an earlier transfer on
        // this same component do not leak into this transfer's queries.
        spaceKeys = "" ;

        // Requests space containers one per page. The set removes a key that shows up on more than
        // one page, so each space is processed once in every pass.
        PaginatedContainers containers = gateway.getPaginatedContainers(transferId, ContainerType.ConfluenceSpace, 1);

        Set<String> spaces =  new HashSet<>();
        // iterate through all spaces
        while (containers.next()) {
            List<ContainerV1> siteContainers = containers.getContainers();
            // The try wraps the whole container loop, so a serialization error while logging one
            // container also skips the containers after it on that page. Those keys then never
            // reach the set.
            try {
                for (ContainerV1 container : siteContainers){
                    log.info("Site container = {}", objectMapper.writeValueAsString(container));
                    // The cast relies on the gateway returning only space containers for the
                    // ConfluenceSpace type. Any other container type throws ClassCastException,
                    // which no catch block here handles.
                    ConfluenceSpaceContainerV1  space = (ConfluenceSpaceContainerV1) container ;
                    spaces.add(space.getKey()) ;
                }
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } ;
        // The try covers all remaining passes, but it catches only IOException, which mainly comes
        // from the upload stream. A runtime exception in any pass ends the method before anything
        // is uploaded.
        try {
            List<String> skippedSpaces = new ArrayList<>() ;
            // Maps a space key to the cloud id of its discussion index page. Only spaces with an
            // index page get an entry. The category pass reads it as "ancestors", so a space that
            // fell back to its home page yields null there.
            Map<String,String> SpaceIndexes = new HashMap<>();

            // Construct JSON src for indexes page ids
            JsonArray IndexArray = new JsonArray();
            // currentUserMail is the creator email of the space being processed and serves as the
            // fallback user. Where the creator is missing, the value from the previously processed
            // space stays.
            String currentUserMail = null ;
            // First pass. Each space adds one IndexArray record. If Bandana holds a
            // discussionIndexPageId that points to an existing page, the record is IndexName,
            // UserID and IndexId. Otherwise, if the space has a home page, the record is space_key
            // and space_home. A space with neither is logged and recorded as skipped.
            for (String spaceKey : spaces)
            {
                // Every migrated key must resolve to a space here.
                log.debug("processed space : " + spaceManager.getSpace(spaceKey).getName());
                // space creator mail, used as fallback user
                if (spaceManager.getSpace(spaceKey).getCreator() != null)
                {
                    currentUserMail= spaceManager.getSpace(spaceKey).getCreator().getEmail() ;
                }
                // The value is read from the space's Bandana context under "discussionIndexPageId"
                // and cast to Long. A stored value of any other type throws ClassCastException
                // instead of being treated as missing.
                Long indexPageId = (Long) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), "discussionIndexPageId");
                if (indexPageId != null && pageManager.getPage(indexPageId) != null) {
                    log.debug("processed index page : " + spaceKey);

                    Page indexPage = pageManager.getPage(indexPageId);
                    JsonObject indexObject = new JsonObject();
                    indexObject.setProperty("IndexName",indexPage.getTitle()) ;

                    // identity:user mapping info
                    gateway.getMappingById(transferId, "identity:user",
                            Collections.singleton("email/" + currentUserMail));

                    String userID = null;

                    // UserID is the cloud id of the index page creator. It stays null when the
                    // page has no creator, the creator has no email, or the email has no identity
                    // mapping. Unlike later passes, it never falls back to currentUserMail.
                    if (indexPage.getCreator() != null) {
                        String creatorMail = indexPage.getCreator().getEmail();
                        log.debug("Index page creator : " + indexPage.getCreator().getEmail());

                        Map<String, String> creatorMap = gateway.getMappingById(transferId, "identity:user",
                                Collections.singleton("email/" + creatorMail));

                        if (creatorMail != null)
                        {
                            if (creatorMap.get("email/" + creatorMail) != null)
                                userID = creatorMap.get("email/" + creatorMail);
                        }
                    }
                    indexObject.setProperty("UserID", userID);

                    // confluence:page mapping info
                    Map<String, String> pageMap = gateway.getMappingById(transferId, "confluence:page",
                            Collections.singleton(Long.toString(indexPage.getId())));
                    // The cloud id is null when the index page has no confluence:page mapping.
                    // That null is still stored both in the record and in SpaceIndexes.
                    String cloudPage = pageMap.get(Long.toString(indexPage.getId()));

                    indexObject.setProperty("IndexId", cloudPage);
                    SpaceIndexes.put(spaceKey, cloudPage);

                    IndexArray.add(indexObject);
                } else {
                    // Fallback for spaces without a usable index page: the record carries only the
                    // key and the mapped cloud id of the space home page. SpaceIndexes gets no
                    // entry for such a space.
                    if (spaceManager.getSpace(spaceKey).getHomePage() != null) {
                        JsonObject indexObject = new JsonObject();
                        indexObject.setProperty("space_key", spaceKey);

                        Space thisSpace = spaceManager.getSpace(spaceKey);
                        Page homePage = thisSpace.getHomePage();
                        // confluence:page mapping info
                        Map<String, String> pageMap = gateway.getMappingById(transferId, "confluence:page",
                                Collections.singleton(Long.toString(homePage.getId())));
                        String cloudHomePage = pageMap.get(Long.toString(homePage.getId()));
                        indexObject.setProperty("space_home", cloudHomePage);
                        IndexArray.add(indexObject);
                    }
                    else {
                        log.error(" *********** error: the space {} is skipped, because page index or homePage is null !!", spaceKey);
                        skippedSpaces.add(spaceKey) ;
                    }
                }
            }
            // Removing the skipped keys keeps every later pass, and the key string given to the
            // queries, limited to spaces that had an index or a home page.
            spaces.removeAll(skippedSpaces) ;
            // Construct JSON src for space keys to use in queries

            spaces.forEach((space)-> {spaceKeys = spaceKeys + space ;
                spaceKeys = spaceKeys + "," ;} ) ;


            // Construct JSON src for category pages
            JsonArray noPageCategoryArray = new JsonArray();
            // Categories payload
            JsonArray categoryArray = new JsonArray();
            // init ids map : old id to new id (for mapping discussions to categories)
            Map <Integer, String> categoryMap = new HashMap<>();
            // Second pass, over categories. Each category with a page adds a record to
            // categoryArray carrying SpaceKey, UserIDSpace, UserID, id and value. Every category,
            // with or without a page, adds an entry to its space's value array in
            // noPageCategoryArray, so categories_pages holds one object per kept space.
            for (String spaceKey : spaces)
            {
                if (spaceManager.getSpace(spaceKey).getCreator() !=null)
                {
                    currentUserMail = spaceManager.getSpace(spaceKey).getCreator().getEmail();
                }
                JsonArray noPageSpaceArray = new JsonArray();

                JsonObject noPageSpaceObject = new JsonObject();
                noPageSpaceObject.setProperty("space_key", spaceKey);

                // build the list of the space's categories
                List<CategoryDTO> categories = transactionTemplate.execute(new TransactionCallback<List<CategoryDTO>>() {
                    @Override
                    public List<CategoryDTO> doInTransaction() {
                        try {
                            return migrationDatabaseQueries.getCategories(spaceKey);
                        } catch (Exception e) {
                            log.error("Failed to get categories",e);
                            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                            return new ArrayList<>();
                        }
                    }
                });
                for (CategoryDTO category : categories) {
                    log.debug("processed category : " + category.getTitle());

                    JsonObject categoryObject = new JsonObject();
                    JsonObject categoryValueObject = new JsonObject();

                    categoryValueObject.setProperty("space_key", category.getSpaceKey());

                    categoryObject.setProperty("SpaceKey", category.getSpaceKey());
                    categoryValueObject.setProperty("Title", category.getTitle());

                    // build the list of the category's managers

                    JsonArray categoryManagers = new JsonArray();
                    // Managers are held as one comma-separated string of usernames, for example
                    // "jdoe,asmith" gives two lookups. A username that userManager does not find
                    // is left out. A found user adds whatever the identity mapping returns for
                    // their email. An EntityException for one name is printed and the loop
                    // continues with the next name.
                    if (category.getManagers() != null) {
                        for (String manager : category.getManagers().split(",")) {
                            try {
                                if (userManager.getUser(manager) != null) {
                                    // identity:user mapping info:
                                    Map<String, String> userMap = gateway.getMappingById(transferId, "identity:user",
                                            Collections.singleton("email/" + userManager.getUser(manager).getEmail()));

                                    JsonString jsonManager = new JsonString(userMap.get("email/" + userManager.getUser(manager).getEmail()));
                                    categoryManagers.add(jsonManager);
                                }
                            } catch (EntityException e) {
                                e.printStackTrace();
                            }
                        }
                        // Set only when the managers string is non-null. If none of the names
                        // resolves, the property holds an empty array.
                        categoryValueObject.setProperty("Managers", categoryManagers);
                    }
                    // A space without a creator gives no creator mail, so currentUserMail stands in.
                    ConfluenceUser spaceCreator = spaceManager.getSpace(category.getSpaceKey()).getCreator();
                    String spaceCreatorMail = spaceCreator != null ? spaceCreator.getEmail() : null;

                    // identity:user mapping info
                    Map<String, String> spaceCreatorMap = gateway.getMappingById(transferId, "identity:user",
                            Collections.singleton("email/" + spaceCreatorMail));

                    // identity:user mapping info
                    Map<String, String> currentUserMap = gateway.getMappingById(transferId, "identity:user",
                            Collections.singleton("email/" + currentUserMail));
                    String userIDSpace = null;
                    String userID = null;

                    // UserIDSpace and userID take the space creator's cloud id, or else the cloud id of
                    // currentUserMail.
                    if (spaceCreatorMap.get("email/" + spaceCreatorMail) != null) {
                        userIDSpace = spaceCreatorMap.get("email/" + spaceCreatorMail);
                        userID = spaceCreatorMap.get("email/" + spaceCreatorMail);
                    }
                    else // keep current user
                    {
                        if (currentUserMap.get("email/" + currentUserMail) != null)
                        {
                            userIDSpace = currentUserMap.get("email/" + currentUserMail);
                            userID = currentUserMap.get("email/" + currentUserMail);
                        }
                    }
                    categoryObject.setProperty("UserIDSpace", userIDSpace);
                    // Set again for every category of the space, so the space-level UserID ends up
                    // as the value computed for the space's last category.
                    noPageSpaceObject.setProperty("UserID", userID);
                    categoryValueObject.setProperty("Category_link", "");
                    // The stored color gets a "#" prefix, so "FF0000" is sent as "#FF0000".
                    categoryValueObject.setProperty("Color", "#" + category.getColor());


                    JsonObject noPageCategory = new JsonObject();
                    // Only a category with a page gets cloud ids and a categoryArray record.
                    // categoryMap links the server category id to the cloud page id, so that the
                    // discussion pass can attach each discussion to its cloud category.
                    if (category.getPageId() != null)
                    {   // confluence:page mapping info
                        Map<String, String> pageMap = gateway.getMappingById(transferId, "confluence:page",
                                Collections.singleton(Long.toString(category.getPageId())));
                        categoryValueObject.setProperty("Category_id", pageMap.get(Long.toString(category.getPageId())));
                        categoryObject.setProperty("id", pageMap.get(Long.toString(category.getPageId())));
                        categoryMap.put(category.getCategoryId(),pageMap.get(Long.toString(category.getPageId())));

                        // The page is looked up so that its creator and that creator's edit
                        // permission can decide the category UserID.
                        Page categoPage = pageManager.getPage(category.getPageId()) ;
                        log.debug("category page: " + categoPage) ;

                        // identity:user mapping info
                        Map<String, String> fallbackMap = gateway.getMappingById(transferId, "identity:user",
                                Collections.singleton("email/" + currentUserMail));
                        String categoryUserID = null;

                        // Decision tree for the category UserID. A creator with an email but no
                        // mapping gets the currentUserMail mapping. A mapped creator who can edit
                        // the page gets their own cloud id. A mapped creator without edit
                        // permission gets the space creator's id. A missing creator or email
                        // leaves the UserID null.
                        if (categoPage.getCreator() != null && categoPage.getCreator().getEmail() != null)
                        {
                            ConfluenceUser creator = categoPage.getCreator();
                            String creatorMail = creator.getEmail() ;
                            log.debug("category creatorMail :" + creatorMail) ;

                            // identity:user mapping info
                            Map<String, String> creatorMap = gateway.getMappingById(transferId, "identity:user",
                                    Collections.singleton("email/" + creatorMail));

                            if (creatorMap.get("email/" + creatorMail) == null)
                            {
                                categoryObject.setProperty("UserID", fallbackMap.get("email/" + currentUserMail));
                                categoryUserID = fallbackMap.get("email/" + currentUserMail) ;
                            }
                            else
                            {
                                // EDIT permission on this category page is checked for the page
                                // creator as they are on the server. Without that permission the
                                // category is credited to the space creator's cloud id, which may
                                // itself be null.
                                if (permissionManager.hasPermission(creator,Permission.EDIT,categoPage))
                                    categoryUserID = creatorMap.get("email/" + creatorMail) ;
                                else
                                    categoryUserID = spaceCreatorMap.get("email/" + spaceCreatorMail) ;
                            }
                        }
                        categoryObject.setProperty("UserID", categoryUserID);
                        categoryObject.setProperty("value", categoryValueObject);
                        categoryArray.add(categoryObject);
                        // Carries the same cloud page id as the categoryArray record. A category
                        // without a page gets "" here, and no categoryArray record.
                        noPageCategory.setProperty("Category_id", pageMap.get(Long.toString(category.getPageId())));
                    } else {
                        noPageCategory.setProperty("Category_id", "");
                    }
                    // ancestors is the cloud id of the space's index page from the first pass, or
                    // null for a space that used its home page instead.
                    noPageCategory.setProperty("ancestors", SpaceIndexes.get(category.getSpaceKey()));
                    noPageCategory.setProperty("space_key", category.getSpaceKey());
                    noPageCategory.setProperty("Title", category.getTitle());
                    noPageCategory.setProperty("Color", "#" + category.getColor());
                    noPageCategory.setProperty("Category_link", "");
                    if (category.getManagers() != null) {
                        // The same JsonArray instance is set on both the category value and this
                        // entry, so both carry identical manager ids.
                        noPageCategory.setProperty("Managers", categoryManagers);
                    }

                    noPageSpaceArray.add(noPageCategory);
                }
                noPageSpaceObject.setProperty("value", noPageSpaceArray);
                noPageCategoryArray.add(noPageSpaceObject);
            }

            // Counts discussions per space for the kept key string. On failure it only logs and
            // returns an empty map, so the statistic array is empty. Unlike the category read, it
            // does not mark the transaction rollback-only.
            final Map<String, Integer> discussionsCount = transactionTemplate.execute(new TransactionCallback<Map<String, Integer>>() {
                @Override
                public Map<String, Integer> doInTransaction() {
                    try {
                        return migrationDatabaseQueries.discussionsCountBySpaceKeys(spaceKeys);
                    } catch (Exception e) {
                        log.error(e.toString());
                        return new HashMap<>();
                    }
                }
            });

            // Construct JSON src for discussions count
            JsonArray discussionsCountArray= new JsonArray();
            // Only keys returned by the query whose space still exists and has a creator produce
            // an entry. Each entry's UserID is the creator's cloud id, or null when the creator
            // has no email or no mapping.
            for (String spaceKey : discussionsCount.keySet())
            {
                if (spaceManager.getSpace(spaceKey) != null && spaceManager.getSpace(spaceKey).getCreator() != null) {
                    currentUserMail = spaceManager.getSpace(spaceKey).getCreator().getEmail();

                    JsonObject discussionCountObject = new JsonObject();
                    discussionCountObject.setProperty("space_key", spaceKey);

                    String userID = null;
                    if (currentUserMail != null) {
                        // identity:user mapping info
                        Map<String, String> currentUserMap = gateway.getMappingById(transferId, "identity:user",
                                Collections.singleton("email/" + currentUserMail));

                        userID = currentUserMap.get("email/" + currentUserMail);
                    }
                    discussionCountObject.setProperty("UserID", userID);

                    JsonObject discussionCountValueObject = new JsonObject();
                    // discussion_number is the count the query returned for this space key, copied
                    // as is.
                    discussionCountValueObject.setProperty("discussion_number", discussionsCount.get(spaceKey));
                    discussionCountObject.setProperty("value", discussionCountValueObject);
                    discussionsCountArray.add(discussionCountObject);
                }
            }

            // Construct JSON src for discussions
            JsonArray discussionsArray= new JsonArray();
            JsonArray contributionsArray= new JsonArray();
            JsonArray uncategorizedArray = new JsonArray();

            log.info("Discussions PAGES HERE");
            List<Long> uncategorizedList = new ArrayList<>();

            List<DiscussionDTO> allDiscussions = new ArrayList<>();
            // Maps space key to contributor key (a cloud user id or a raw key) to a list of
            // {replies_id, pageId} objects, one for each discussion the contributor commented on.
            // The contributor pass later turns it into the ContributorSpace array.
            Map<String, Map<String, List<JsonObject>>> GlobalContribMap = new HashMap<>();

                // Loads every discussion row of the kept spaces in one transaction. On failure it
                // logs and returns an empty list, so no discussion, contribution or contributor
                // records are produced.
                allDiscussions = transactionTemplate.execute(new TransactionCallback<List<DiscussionDTO>>() {
                @Override
                public List<DiscussionDTO> doInTransaction() {
                    try {
                        return migrationDatabaseQueries.discussionsBySpaceKeys(spaceKeys) ;
                    } catch (Exception e) {
                        log.error(e.toString());
                        return new ArrayList<DiscussionDTO>() ;
                    }
                }
            });
            log.info("-- all discussions " +allDiscussions );
            // Discussion pass. A row whose page no longer exists is skipped. Each remaining row
            // adds one discussion_page record and one discussion_contributor record, and feeds
            // GlobalContribMap with its comments.
            for (DiscussionDTO discussion: allDiscussions)
            {
                Page discPage = pageManager.getPage(discussion.getPageId());
                log.debug("processed discussion page :" + discPage)  ;
                log.debug("processed discussion page title :" + (discPage != null ? discPage.getTitle() : null))  ;
                if (discPage != null) {
                    if (spaceManager.getSpace(discussion.getSpaceKey()).getCreator() !=null)
                    {
                        currentUserMail = spaceManager.getSpace(discussion.getSpaceKey()).getCreator().getEmail();
                    }
                    JsonObject discussionValueObject = new JsonObject();
                    discussionValueObject.setProperty("spaceKey", discussion.getSpaceKey());

                    // Check if uncategorized page exists => add/update uncategorized array
                    String uncathegoriezedPageTitle = i18nResolver.getText("space.admin.discussion.blueprint.default.category.page.title");
                    if ((discPage.getParent() != null) && (discPage.getParent().getTitle().equals(uncathegoriezedPageTitle))) {
                        if (!uncategorizedList.contains(discPage.getParent().getId())) {
                            uncategorizedList.add(discPage.getParent().getId());
                            JsonObject uncategorizedObject = new JsonObject();
                            // confluence:page mapping info
                            Map<String, String> pageMap = gateway.getMappingById(transferId, "confluence:page",
                                    Collections.singleton(Long.toString(discPage.getParent().getId())));
                            uncategorizedObject.setProperty("UncategorizedId", pageMap.get(Long.toString(discPage.getParent().getId())));

                            String creatorMail = discPage.getParent().getCreator().getEmail();
                            log.debug("uncategorized page creatorMail : " + creatorMail) ;
                            // identity:user mapping info
                            Map<String, String> creatorMap = gateway.getMappingById(transferId, "identity:user",
                                    Collections.singleton("email/" + creatorMail));

                            // identity:user mapping info
                            gateway.getMappingById(transferId, "identity:user",
                                    Collections.singleton("email/" + currentUserMail));

                            String userID = null;
                            if (creatorMap.get("email/" + creatorMail) != null)
                            {
                                userID = creatorMap.get("email/" + creatorMail) ;
                            }
                            uncategorizedObject.setProperty("UserID", userID);

                            uncategorizedArray.add(uncategorizedObject);
                        }
                    }

                    // The creation date is sent as epoch milliseconds, via Date.getTime.
                    discussionValueObject.setProperty("creation_date", discPage.getCreationDate().getTime());
                    discussionValueObject.setProperty("Views_number", discussion.getViewsNumber());
                    log.info("-- step 0 ");
                    try {
                        log.info("-- step 1 ");

                        // identity:user mapping info
                        Map<String, String> currentUserMap = gateway.getMappingById(transferId, "identity:user",
                                Collections.singleton("email/" + currentUserMail));

                        log.debug("discussion creator : " + String.valueOf(userManager.getUser(discussion.getCreator())));

                        // The discussion creator is a username. It is resolved to a user and
                        // mapped by email. If that email is unmapped, creator_key falls back to
                        // the currentUserMail mapping. If the username is null or unknown, it
                        // stays null. An EntityException skips the assignment, so the property is
                        // absent from the record.
                        String creator_key = null ;
                        if (discussion.getCreator() != null) {
                            if (userManager.getUser(discussion.getCreator()) != null) {
                                // identity:user mapping info
                                Map<String, String> creatorMap = gateway.getMappingById(transferId, "identity:user",
                                        Collections.singleton("email/" + userManager.getUser(discussion.getCreator()).getEmail()));

                                if (creatorMap.get("email/" + userManager.getUser(discussion.getCreator()).getEmail()) != null) {
                                    creator_key = creatorMap.get("email/" + userManager.getUser(discussion.getCreator()).getEmail());
                                }
                                else
                                {
                                    creator_key = currentUserMap.get("email/" + currentUserMail) ;
                                }
                            }
                        }
                        discussionValueObject.setProperty("creator_key", creator_key);

                        log.info("-- step 2 ");
                    } catch (EntityException e) {
                        e.printStackTrace();
                    }
                    JsonObject discussionStatus = new JsonObject();

                    // Turns the server status into a color and summary pair. RESOLVED, IN_DISCUSS
                    // and NEW are handled. Any other value leaves the status object empty, but it
                    // is still attached.
                    if (discussion.getStatus().equals("RESOLVED")) {
                        discussionStatus.setProperty("color", "#6AC49C");
                        discussionStatus.setProperty("summary", "Resolved");
                    } else {
                        if (discussion.getStatus().equals("IN_DISCUSS")) {
                            discussionStatus.setProperty("color", "#FFE380");
                            discussionStatus.setProperty("summary", "In discuss");
                        }
                        else {
                            if (discussion.getStatus().equals("NEW")) {
                                discussionStatus.setProperty("color", "#4a6785");
                                discussionStatus.setProperty("summary", "NEW");
                            }
                        }
                    }

                    // add category info
                    if (categoryMap.containsKey(discussion.getCategoryId())) {
                        discussionValueObject.setProperty("category", categoryMap.get(discussion.getCategoryId()));
                    }
                    log.info("-- step 3 ");
                    discussionValueObject.setProperty("status", discussionStatus);

                    // Counts every comment on the page. This includes comments that are later left
                    // out of the contributor data for lacking a comment mapping.
                    discussionValueObject.setProperty("replies_number", discPage.getComments().size());

                    JsonObject discussionObject = new JsonObject();
                    JsonObject discussionContrib = new JsonObject();
                    discussionObject.setProperty("key", "discussion_page");

                    String discussionObjectUserID = null;
                    String discussionContribUserID = null;

                    // The discussion page creator's cloud id goes into both records. When the
                    // email is unmapped, both UserIDs stay null; there is no fallback to
                    // currentUserMail here.
                    String creatorMail = discPage.getCreator().getEmail();
                    // identity:user mapping info
                    Map<String, String> creatorMap = gateway.getMappingById(transferId, "identity:user",
                            Collections.singleton("email/" + creatorMail));

                    // identity:user mapping info
                    gateway.getMappingById(transferId, "identity:user",
                            Collections.singleton("email/" + currentUserMail));

                    if (creatorMap.get("email/" + creatorMail) != null) {
                        discussionObjectUserID = creatorMap.get("email/" + creatorMail);
                        discussionContribUserID = creatorMap.get("email/" + creatorMail);
                    }

                    discussionObject.setProperty("UserID", discussionObjectUserID);
                    discussionContrib.setProperty("UserID", discussionContribUserID);

                    // confluence:page mapping info
                    Map<String, String> pageMap = gateway.getMappingById(transferId, "confluence:page",
                    Collections.singleton(Long.toString(discussion.getPageId())));

                    discussionObject.setProperty("id", pageMap.get(Long.toString(discussion.getPageId())));
                    discussionContrib.setProperty("id", pageMap.get(Long.toString(discussion.getPageId())));

                    discussionObject.setProperty("value", discussionValueObject);
                    log.info("-- discussion Data to be send : " + discussionValueObject);
                    discussionsArray.add(discussionObject);

                    discussionContrib.setProperty("key", "discussion_contributor");

                    // Maps a commenter username to the server ids of that user's comments on this
                    // page, in the order getComments returns them.
                    Map<String, List<Long>> userComments = new HashMap<>();

                    List<Comment> comments = discPage.getComments();
                    for (Comment comment : comments)
                    {
                        log.debug("comment creator name : {}", comment.getCreatorName());
                        log.debug("comment creator mail : {}", comment.getCreator() != null ? comment.getCreator().getEmail() : null);
                        // Comments are grouped by creator username. Comments with no creator (an
                        // anonymous one) or whose creator has no email are collected under the
                        // literal key "discussionApp".
                        if (comment.getCreator() != null && comment.getCreator().getEmail() != null) {
                            if (userComments.containsKey(comment.getCreator().getName())) {
                                userComments.get(comment.getCreator().getName()).add(comment.getId());
                            } else {
                                List<Long> userCommentList = new ArrayList<>();
                                userCommentList.add(comment.getId());
                                userComments.put(comment.getCreator().getName(), userCommentList);
                            }
                        } else
                        {   if (userComments.containsKey("discussionApp")) {
                            userComments.get("discussionApp").add(comment.getId());
                        } else {
                            List<Long> userCommentList = new ArrayList<>();
                            userCommentList.add(comment.getId());
                            userComments.put("discussionApp", userCommentList);
                        }
                        }
                    }
                    log.info("-- comments 1");
                    JsonArray userCommentsArray = new JsonArray();
                    String topReplies = "";
                    // topReplies and usefulNumberMap are created once per discussion. The
                    // resolved-comment text therefore accumulates across all commenters of the
                    // discussion, and each commenter gets their own count of resolved comments.
                    Map<String, Integer> usefulNumberMap = new HashMap<>();
                    for (String key: userComments.keySet())
                    {
                        JsonObject userCommentObject = new JsonObject();
                        JsonArray commentsArray = new JsonArray();
                        JsonArray usefulCommentsArray = new JsonArray();
                        String commentorName = "" ;
                        log.info("-- comments 11");

                        for (Long comment : userComments.get(key))
                        {
                            log.info("-- comments 14");
                            // confluence:comment mapping info
                            Map<String, String> commentsMap = gateway.getMappingById(transferId, "confluence:comment",
                            Collections.singleton(comment.toString()));
                            // A mapped comment has a numeric cloud id. A comment without a
                            // confluence:comment mapping has no cloud id and is left out.
                            if (commentsMap.get(comment.toString()) == null) {
                                continue;
                            }
                            JsonNumber commentId = new JsonNumber(Long.parseLong(commentsMap.get(comment.toString())));
                            log.info("-- comments 111");
                            // resolvedComment is a comma-separated list of server comment ids,
                            // matched as strings. For example, "12,40" marks comment 40 as a top
                            // reply, while comment 4 does not match.
                            if (discussion.getResolvedComment() != null) {
                                if (Arrays.asList(discussion.getResolvedComment().split(",")).contains("" + comment)) {
                                    log.info("-- comments 112");
                                    // For a resolved comment, its plain-text body is appended to
                                    // topReplies with a " | " separator. The commenter's
                                    // useful_number is incremented, for example to 1 on the first
                                    // match and 2 on the second, and the comment's cloud id is
                                    // added to useful_array.
                                    ContentEntityObject topComment = commentManager.getById(comment);
                                    log.info("-- comments 12");
                                    userCommentObject.setProperty("top_replay", topComment.getBodyAsStringWithoutMarkup());
                                    topReplies = topReplies + " " + "|" + " " + topComment.getBodyAsStringWithoutMarkup();
                                    Integer commentsCounter = usefulNumberMap.get(key);
                                    if (commentsCounter == null)
                                        commentsCounter = 1;
                                    else
                                        commentsCounter++;
                                    usefulNumberMap.put(key, commentsCounter);
                                    userCommentObject.setProperty("useful_number", commentsCounter.intValue());
                                    usefulCommentsArray.add(commentId);
                                    userCommentObject.setProperty("useful_array",usefulCommentsArray);
                                    log.info("-- comments 13");
                                }
                            }

                            // Every mapped comment, resolved or not, is added to the commenter's
                            // list. The same array later becomes both replies_number and
                            // replies_id.
                            commentsArray.add(commentId);
                            log.info("-- comments 14");

                        }
                        log.info("-- comments 2");

                        try {
                            // A username known to userManager becomes its mapped cloud id, which
                            // is null when the email has no mapping. Any other key, such as
                            // "discussionApp", is used as is. commentorName follows the same
                            // value. It stays "" after an EntityException, and the comments are
                            // then grouped under "" in GlobalContribMap.
                            if (userManager.getUser(key) != null) {
                                // identity:user mapping info
                                Map<String, String> userMap = gateway.getMappingById(transferId, "identity:user",
                                        Collections.singleton("email/" + userManager.getUser(key).getEmail()));

                                userCommentObject.setProperty("contributor_key", userMap.get("email/" + userManager.getUser(key).getEmail()));
                                commentorName = userMap.get("email/" + userManager.getUser(key).getEmail());
                            } else {
                                userCommentObject.setProperty("contributor_key", key);
                                commentorName = key;
                            }
                        } catch (EntityException e) {
                            e.printStackTrace();
                        }
                        log.info("-- comments 3");
                        // Overwrites any top_replay set in the comment loop with the accumulated
                        // string for the discussion so far. For example, two resolved bodies "a"
                        // then "b" give " | a | b", and a later commenter also receives what
                        // earlier commenters added.
                        userCommentObject.setProperty("top_replay", topReplies);
                        // Despite the name, replies_number here holds the array of the commenter's
                        // comment cloud ids, not a count.
                        userCommentObject.setProperty("replies_number", commentsArray);
                        userCommentsArray.add(userCommentObject);

                        JsonObject spaceUserComments = new JsonObject();
                        spaceUserComments.setProperty("replies_id", commentsArray);
                        spaceUserComments.setProperty("pageId", pageMap.get(Long.toString(discussion.getPageId())));
                        // Adds one {replies_id, pageId} object under the space and then the
                        // commenter, creating the inner map or list the first time that space or
                        // commenter is seen. Repeated discussions by the same commenter append to
                        // the same list.
                        if (GlobalContribMap.containsKey(discussion.getSpaceKey())){
                            if (GlobalContribMap.get(discussion.getSpaceKey()).containsKey(commentorName)){
                                GlobalContribMap.get(discussion.getSpaceKey()).get(commentorName).add(spaceUserComments);
                            }
                            else{
                                List<JsonObject> spaceComments = new ArrayList<>();
                                spaceComments.add(spaceUserComments);
                                GlobalContribMap.get(discussion.getSpaceKey()).put(commentorName, spaceComments);
                            }
                        }
                        else {
                            Map<String, List<JsonObject>> spaceMapComments = new HashMap<>();
                            List<JsonObject> spaceComments = new ArrayList<>();
                            spaceComments.add(spaceUserComments);
                            spaceMapComments.put(commentorName, spaceComments);
                            GlobalContribMap.put(discussion.getSpaceKey(), spaceMapComments);
                        }
                    }

                    discussionContrib.setProperty("value", userCommentsArray);
                    contributionsArray.add(discussionContrib);
                }
            }

            // Construct JSON src for uncategorized pages
            JsonArray deleteUncategorizedArray = new JsonArray();

            // Uncategorized pass. For each space whose Bandana "uncategorizedIndexPageKey" points
            // to an existing page, a record goes into DeleteUncategorized. Its UserID is the page
            // creator's cloud id, falling back to the currentUserMail mapping when the creator's
            // email is unmapped.
            for (String spaceKey : spaces)
            {
                if (spaceManager.getSpace(spaceKey).getCreator() != null)
                {
                    currentUserMail = spaceManager.getSpace(spaceKey).getCreator().getEmail();
                }
                // construct empty uncategorized pages array for delete
                Long uncategorizedPageId = (Long) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), "uncategorizedIndexPageKey");
                if (uncategorizedPageId != null && pageManager.getPage(uncategorizedPageId) != null) {
                    Page uncategorizedPage = pageManager.getPage(uncategorizedPageId);
                    JsonObject uncategorizedPageObject = new JsonObject();

                    // The creator is dereferenced without a check, so this pass relies on the
                    // uncategorized page having a creator.
                    String creatorMail = uncategorizedPage.getCreator().getEmail();

                    // identity:user mapping info
                    Map<String, String> creatorMap = gateway.getMappingById(transferId, "identity:user",
                            Collections.singleton("email/" + creatorMail));
                    // identity:user mapping info
                    Map<String, String> currentUserMap = gateway.getMappingById(transferId, "identity:user",
                            Collections.singleton("email/" + currentUserMail ));
                    if (creatorMap.get("email/" + creatorMail) == null)
                        uncategorizedPageObject.setProperty("UserID", currentUserMap.get("email/" + currentUserMail));
                    else
                        uncategorizedPageObject.setProperty("UserID", creatorMap.get("email/" + creatorMail));

                    // confluence:page mapping info
                    Map<String, String> pageMap = gateway.getMappingById(transferId, "confluence:page",
                            Collections.singleton(Long.toString(uncategorizedPage.getId())));

                    uncategorizedPageObject.setProperty("UncategorizedId", pageMap.get(Long.toString(uncategorizedPage.getId())));
                    deleteUncategorizedArray.add(uncategorizedPageObject);
                }
            }

            // Construct JSON src for spaces contibutors
            JsonArray spaceContibutorsArray =  new JsonArray();
            // Contributor pass. Only spaces that collected at least one commenter in
            // GlobalContribMap get an entry. Its value lists each contributor key with all of that
            // contributor's {replies_id, pageId} objects in this space, and its UserID is the
            // currentUserMail mapping, or null when no email is known.
            for (String spaceKey : spaces)
            {
                if (spaceManager.getSpace(spaceKey).getCreator() != null)
                {
                    currentUserMail = spaceManager.getSpace(spaceKey).getCreator().getEmail();
                }
                if (GlobalContribMap.containsKey(spaceKey)){

                    String userID = null;
                    if (currentUserMail != null) {
                        // identity:user mapping info
                        Map<String, String> currentUserMap = gateway.getMappingById(transferId, "identity:user",
                                Collections.singleton("email/" + currentUserMail));
                        userID = currentUserMap.get("email/" + currentUserMail);

                    }
                    JsonObject spaceContibutors = new JsonObject();
                    spaceContibutors.setProperty("UserID", userID);
                    spaceContibutors.setProperty("SpaceKey", spaceKey);

                    JsonArray spaceContibutorsValue = new JsonArray();
                    for (String user : GlobalContribMap.get(spaceKey).keySet()){
                        JsonObject spaceContibution = new JsonObject();
                        spaceContibution.setProperty("contributor_key", user);
                        JsonArray repliesArray = new JsonArray();
                        for (JsonObject reply : GlobalContribMap.get(spaceKey).get(user)){
                            repliesArray.add(reply);
                        }
                        spaceContibution.setProperty("replies", repliesArray);
                        spaceContibutorsValue.add(spaceContibution);
                    }
                    spaceContibutors.setProperty("value", spaceContibutorsValue);
                    spaceContibutorsArray.add(spaceContibutors);
                }
            }

            // Assembles the upload under fixed top-level keys: index, categories_pages,
            // DeleteUncategorized, ContributorSpace, statistic, categories, discussions and
            // createDiscussionContributors. Each value is the array built by the matching pass.
            JsonObject indexData = new JsonObject();

            indexData.setProperty("index", IndexArray);

            indexData.setProperty("categories_pages", noPageCategoryArray);
            indexData.setProperty("DeleteUncategorized", deleteUncategorizedArray);

            indexData.setProperty("ContributorSpace", spaceContibutorsArray);

            indexData.setProperty("statistic", discussionsCountArray);

            indexData.setProperty("categories", categoryArray);
            indexData.setProperty("discussions", discussionsArray);
            indexData.setProperty("createDiscussionContributors", contributionsArray);

            log.info("-- Data to be send :  " + indexData.serialize());

            // The gateway opens an app-data stream labelled "discussionMigration" for this
            // transfer. The document is serialized again here and written as bytes in the platform
            // default charset. An IOException on write or close is caught below and only logged.
            OutputStream indexDataStream = gateway.createAppData(transferId, "discussionMigration");

            indexDataStream.write(indexData.serialize().getBytes());
            indexDataStream.close();
        }
        catch (IOException e)
        {
            log.error("Error uploading files to the cloud", e);
        }

    }

    /**
     * Standalone entry point that builds a two-entry sample pages array and logs its serialized
     * form. Nothing in the migration callback calls it.
     */
    public static void main(String[] args) {

        JsonArray pageArray = new JsonArray() ;

        JsonObject page1Object = new JsonObject() ;
        page1Object.setProperty("title","Alice");
        page1Object.setProperty("creator","email/alice@mail.example");
        pageArray.add(page1Object) ;

        JsonObject page2Object = new JsonObject() ;
        page2Object.setProperty("title","Bob");
        page2Object.setProperty("creator","email/bob@mail.example");
        pageArray.add(page2Object) ;

        JsonObject data = new JsonObject();
        data.setProperty("pages", pageArray);
        log.info("Test Tesst " + data.serialize()) ;
    }

    /**
     * Returns the same key as getServerAppKey, which ties this server app to its cloud
     * counterpart.
     */
    @Override
    public String getCloudAppKey() {
        return "fr.lanrotec.confluence.plugins.discussion";
    }

    @Override
    public String getServerAppKey() {
        return "fr.lanrotec.confluence.plugins.discussion";
    }

    /**
     * Asks for four access scopes, covering app data, product data, and identity and product
     * mapping lookups. A new mutable HashSet is returned on every call.
     */
    @Override
    public Set<AccessScope> getDataAccessScopes() {
        return Stream.of(AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }

}
