/*
 * Runs during an app cloud migration: it gathers the keys of the migrated spaces and the
 * server-to-cloud page and user mappings from the gateway. It then finds current pages in those
 * spaces whose bodies contain sp-footnote, page-status or progress-bar-advanced macros, and builds
 * one PageProperties entry per page. Entries are built in three passes over one shared list:
 * status values from Bandana, footnotes parsed from the page body, then advanced progress bars
 * from ConfigurationService. Later passes merge into entries that earlier passes added, matching
 * on the mapped cloud page id. The reads run inside a SAL transaction, and the result is written
 * as one JSON document to the gateway's app data stream.
 */
package fr.lanrotec.confluence.formatting.cloud.migration;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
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
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.lanrotec.confluence.formatting.cloud.migration.dto.AdvancedProgBarProps;
import fr.lanrotec.confluence.formatting.cloud.migration.dto.AdvancedProgBarStepProps;
import fr.lanrotec.confluence.formatting.cloud.migration.dto.FootnoteProperties;
import fr.lanrotec.confluence.formatting.cloud.migration.dto.PageProperties;
import fr.lanrotec.confluence.formatting.cloud.migration.dto.PageStatus;
import fr.lanrotec.confluence.formatting.cloud.migration.dto.PageValueProperties;
import fr.lanrotec.confluence.formatting.cloud.migration.dto.StatusProperties;
import fr.lanrotec.confluence.formatting.cloud.migration.dto.mappers.AdvancedProgressBarMapper;
import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.plugins.api.util.SPGDbUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud migration listener that packages page status, footnote and advanced progress bar data
 *
 */
@ExportAsService
@Named
public class SFMComponentImpl implements DiscoverableListener {

    private static final Logger log = LoggerFactory.getLogger(SFMComponentImpl.class);

    @ComponentImport
    private final SpaceManager spaceManager;

    /**
     * Holds the per-page status strings read in prepareSingleStatusPagePptes, under the Bandana
     * context "SPpageStatus".
     */
    private BandanaManager bandanaManager;

    @ComponentImport
    private PageManager pageManager;

    @ConfluenceImport
    private UserAccessor userAccessor;

    @ConfluenceImport
    private UserManager userManager;

    @ComponentImport
    private EntityManagerProvider entityManagerProvider;

    /**
     * Used to run getPageStatus, including every page and database read, inside one transaction.
     */
    @ComponentImport
    private final TransactionTemplate transactionTemplate;


    User currentUser;

    /**
     * Source of stored advanced progress bars and their steps, each looked up by macro id followed
     * by page id.
     */
    private final ConfigurationService configurationService;

    private static final Gson gson = new Gson();

    /**
     * All collaborators are supplied through constructor injection.
     */
    @Inject
    public SFMComponentImpl(SpaceManager spaceManager, BandanaManager bandanaManager, PageManager pageManager
            , UserManager userManager, EntityManagerProvider entityManagerProvider
            , TransactionTemplate transactionTemplate
            , ConfigurationService configurationService
    ) {
        this.spaceManager = spaceManager;
        this.bandanaManager = bandanaManager;
        this.pageManager = pageManager;
        this.userManager=userManager;
        this.entityManagerProvider=entityManagerProvider;
        this.transactionTemplate=transactionTemplate;
        this.configurationService=configurationService;
    }

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails) {

        log.info("------------ CFT is under Migration --------------");


        PageStatus result = null;
        try {

            log.info("------------ Start Migration Process --------------");

            // Requests space containers one per page; each call to next() loads the following page
            // until the transfer has none left.
            PaginatedContainers containers = gateway.getPaginatedContainers(
                    transferId, ContainerType.ConfluenceSpace, 1);



            Set<String> spaces = new HashSet<>();

            while (containers.next()) {
                List<ContainerV1> siteContainers = containers.getContainers();

                // A failure while reading one page of containers is only logged, so the loop moves
                // on and the set may lack the spaces from that page.
                try {
                    for (ContainerV1 container : siteContainers) {

                        // The cast relies on the request above asking only for ConfluenceSpace
                        // containers.
                        ConfluenceSpaceContainerV1 space = (ConfluenceSpaceContainerV1) container;
                        spaces.add(space.getKey());



                    }
                } catch (Exception e) {
                    log.error(stackTraceToString(e));
                }
            }

            log.info("------------ Space Listing mapping DONE ** --------------");

            // Maps server page ids to cloud page ids, fetched in pages of 1200 entries and merged
            // into one map; lookups later use the content id as a decimal string such as "12345".
            PaginatedMapping sfmPagePaginatedMapping = gateway.getPaginatedMapping(transferId, "confluence:page", 1200);

            Map<String, String> sfmPageMappings = new HashMap<>();

            while (sfmPagePaginatedMapping.next()) {
                sfmPageMappings.putAll(sfmPagePaginatedMapping.getMapping());
            }

            log.info("------------ Pages Listing mapping DONE ** --------------");

            Map<String, String> userMappings = new HashMap<>();
            // User mapping keys have the form "email/" followed by the address, which
            // getCloudAccountIdUsingUserName relies on.
            PaginatedMapping userPaginatedMapping = gateway.getPaginatedMapping(transferId, "identity:user", 1200);
            while (userPaginatedMapping.next()) {
                userMappings.putAll(userPaginatedMapping.getMapping());
            }


            log.info("------------ Users Listing mapping DONE ** --------------");


            log.info("------------ Start Page Status, Advanced Progress and footnote data migration --------------");

            // Page data is read inside a transaction. Any exception inside stops the migration
            // before the upload below.
            result = transactionTemplate.execute(new TransactionCallback<PageStatus>() {
                                                     @Override
                                                     public PageStatus doInTransaction() {
                                                         try {
                                                             return getPageStatus(spaces,sfmPageMappings,userMappings);
                                                         } catch (Exception e) {
                                                             log.error(e.toString());
                                                             // Wrapping in IllegalStateException gives the
                                                             // template an unchecked failure, and the outer catch
                                                             // rethrows it, so no app data is written.
                                                             throw new IllegalStateException(e);
                                                         }
                                                     }
                                                 }
            );



            log.info("------------ Macro data prepared.  --------------");


            String spacekeys[] = new String[spaces.size()];
            spaces.toArray(spacekeys);


        }
        catch (RuntimeException e) {
            // Runtime failures, including the wrapped one from the transaction, propagate to the
            // migration framework unchanged; checked ones are wrapped first.
            log.error("Runtime exception ", e);
            throw e;
        } catch (Exception e) {
            log.error("Error while running app migration", e);
            throw new IllegalStateException(e);
        }


        try {

            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .create();

            String jsonPageStatus = gson.toJson(result);

            // The whole payload is written as one UTF-8 JSON document under the label
            // "sfmmigrationdata".
            OutputStream firstDataStream =
                    gateway.createAppData(transferId, "sfmmigrationdata");


            firstDataStream.write(jsonPageStatus.getBytes(StandardCharsets.UTF_8));
            log.info(" --------------  App data packaged and sent ------------- ");
            // The stream is closed only on success; any failure in this block is logged and not
            // rethrown, so the migration carries on without this data.
            firstDataStream.close();


        } catch (Exception e) {
            log.error("Error uploading files to the cloud", e);
        }

    }


    @Override
    public String getCloudAppKey() {
        // Identifies the cloud app that the transfer's app data is addressed to.
        return "fr.lanrotec.confluence.plugins.formatting.macros";
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Four scopes are declared; the two tracing scopes cover the identity and product mappings
        // read in onStartAppMigration.
        return Stream.of(AccessScope.APP_DATA_OTHER,
                        AccessScope.PRODUCT_DATA_OTHER,
                        AccessScope.MIGRATION_TRACING_IDENTITY,
                        AccessScope.MIGRATION_TRACING_PRODUCT
                )
                .collect(Collectors.toCollection(HashSet::new));
    }


    /**
     * Wraps the entry list under the fixed key "page-status", which is the top-level shape of the
     * uploaded JSON.
     */
    public PageStatus getPageStatus( Set<String> spaces, Map<String, String> sfmPageMappings,Map<String, String> userMappings) throws Exception {

        PageStatus pageStatus =new PageStatus();
        List<PageProperties> pageProperties = getPageProperties(spaces, sfmPageMappings,userMappings);
        pageStatus.setKey("page-status");
        pageStatus.setValue(pageProperties);
        return pageStatus;
    }

    /**
     * Builds the entry list in a fixed order. The status pass runs first and creates entries. The
     * footnote and progress bar passes then attach their data to those entries where the mapped
     * page id matches.
     */
    public List<PageProperties> getPageProperties(Set<String> spaces, Map<String, String> sfmPageMappings,Map<String, String> userMappings) throws Exception {

        List<PageProperties> pagesProperties = new ArrayList<>();

        // The same id list drives all three passes, so a page that matched any one of the three
        // macro names is visited by every pass.
        List<Long> contentIdList = getContentIdList(spaces);
        log.info(" ---- Total Pages containing Page Status found: " + contentIdList.size());

        if(contentIdList!=null && !contentIdList.isEmpty()){

            for(Long contentId:contentIdList){

                // Adds one entry for each page that still loads, even when no status is stored for
                // it.
                prepareSingleStatusPagePptes(contentId,pagesProperties,sfmPageMappings,userMappings);
            }
        }

        // Must follow the status pass, because it puts footnotes into entries already in the list
        // instead of adding a second entry for the same page.
        prepareOnlyFootnotePages(contentIdList,pagesProperties,sfmPageMappings,userMappings);
        // Runs last and, where possible, merges bars into the entries that the earlier passes
        // created.
        prepareProgressBarAdvanced(contentIdList,pagesProperties,sfmPageMappings,userMappings);

        log.info(" ------------- Final Page Properties list to send to Cloud:    " + pagesProperties.size());

        return pagesProperties;

    }

    /**
     * Returns the ids of current content in the given spaces whose stored body contains any of the
     * three macro names, running one native query per batch of space keys.
     */
    public List<Long> getContentIdList(Set<String> spaces) throws Exception {

        List<Long> contentIdList = new ArrayList<>();

        // Example: 1200 space keys become batches of 500, 500 and 200, and each batch is bound as
        // one IN list.
        List<List<String>> joinedSpaces = splitIntoMultipleLists(new ArrayList<>(spaces));

        if(joinedSpaces.isEmpty()){
            return contentIdList;
        }

        for(List<String> listspaces:joinedSpaces){

            if (!listspaces.isEmpty()) {

                EntityManager entityManager = entityManagerProvider.getEntityManager();

                String requestQuery = "";

                // Only the text test differs by database: SQL Server uses CHARINDEX and the others
                // use LIKE with wildcards; both search for the literal ac:name attribute text.
                if(SPGDbUtils.isSQLServerDatabase()){
                    log.info("___________________________ IS SQL SERVER DATABASE __________________________");
                    requestQuery = "SELECT DISTINCT bc.CONTENTID FROM BODYCONTENT bc\n" +
                            "JOIN CONTENT cn ON cn.CONTENTID = bc.CONTENTID\n" +
                            "JOIN SPACES sp ON sp.SPACEID = cn.SPACEID\n" +
                            "WHERE sp.SPACEKEY IN (?1)\n" +
                            "AND (\n" +
                            "    CHARINDEX('ac:name=\"sp-footnote\"', bc.BODY) > 0\n" +
                            "    OR CHARINDEX('ac:name=\"page-status\"', bc.BODY) > 0\n" +
                            "    OR CHARINDEX('ac:name=\"progress-bar-advanced\"', bc.BODY) > 0\n" +
                            ")\n" +
                            "AND cn.CONTENT_STATUS = 'current'";
                }else{
                    requestQuery  = "SELECT DISTINCT bc.CONTENTID FROM BODYCONTENT bc\n" +
                            "JOIN CONTENT cn ON cn.CONTENTID = bc.CONTENTID\n" +
                            "JOIN SPACES sp ON sp.SPACEID = cn.SPACEID\n" +
                            "WHERE sp.SPACEKEY IN (?1)\n" +
                            "AND ( bc.BODY LIKE '%ac:name=\"sp-footnote\"%'\n" +
                            "OR bc.BODY LIKE '%ac:name=\"page-status\"%'\n" +
                            "OR bc.BODY LIKE '%ac:name=\"progress-bar-advanced\"%'\n" +
                            " )" +
                            "AND cn.CONTENT_STATUS = 'current'";
                }

                Query query = entityManager.createNativeQuery(requestQuery);
                // The whole batch is bound to the single ?1 parameter as a collection that fills
                // the IN list.
                query.setParameter(1, listspaces);

                List<Object> contentIds = query.getResultList();
                if (contentIds.isEmpty()) {
                    continue;
                }

                for (Object contentId : contentIds) {
                    // Native queries return the id column as whichever Number type the driver
                    // uses, so it is converted through Number instead of being cast to Long.
                    contentIdList.add(((Number) contentId).longValue());
                }
            }

        }

        return contentIdList;

    }

    /**
     * Builds the part shared by every entry: the cloud page id from the mapping and the creator's
     * cloud account id. Returns null when the id is null or the page no longer loads; an unmapped
     * page leaves id_page null.
     */
    private PageProperties prepareGeneralPagePptes(Long contentId,Map<String, String> sfmPageMappings,Map<String, String> userMappings) {

        if(contentId==null){
            return null;
        }

        PageProperties pageProperties = new PageProperties();

        Page page = pageManager.getPage(contentId.longValue());

        if(page==null){
            return null;
        }

        String mappedPageId = sfmPageMappings.get(contentId.toString());
        pageProperties.setId_page(mappedPageId);

        // A page without a creator yields a null name, which the lookup turns into an empty
        // string.
        String userKey = page.getCreator() == null ? null : page.getCreator().getName();

        String mappedUserKey = getCloudAccountIdUsingUserName(userKey, userMappings);

        pageProperties.setUser_key(mappedUserKey);
        return pageProperties;
    }



    /**
     * Adds a status entry for one page, combining the Bandana status value with the name of the
     * page's last modifier.
     */
    private void prepareSingleStatusPagePptes(Long contentId, List<PageProperties> pagesProperties, Map<String, String> sfmPageMappings, Map<String, String> userMappings) {

        PageValueProperties pageValueProperties = new PageValueProperties();
        // user_key and id_page were prepared

        PageProperties pageProperties = prepareGeneralPagePptes(contentId,sfmPageMappings, userMappings);

        if(pageProperties==null){
            return;
        }

        String pageStatus = null ;
        StatusProperties statusProperties = new StatusProperties();


        // Example: content id 42 reads the key "SPpageStatus-42"; if no value is stored, the
        // status stays null and is still sent.
        if (bandanaManager.getValue(new ConfluenceBandanaContext("SPpageStatus"),  "SPpageStatus-"+contentId) != null) {

            pageStatus = (String) bandanaManager.getValue(new ConfluenceBandanaContext("SPpageStatus"),  "SPpageStatus-"+contentId);
        }

        // convert the stored status value to its hyphenated form
        if (pageStatus != null && pageStatus.equals("action required") ) {
            pageStatus = "action-required";
        }

        statusProperties.setStatus(pageStatus);

        // The page is loaded again here for its last modifier, whose full name, not a cloud id,
        // becomes the status user.
        Page page = pageManager.getPage(contentId.longValue());

        if(page==null){
            return;
        }

        String statusCreatorFullName = page.getLastModifier() == null ? null : page.getLastModifier().getFullName();

        statusProperties.setUser(statusCreatorFullName);

        pageValueProperties.setStatus(statusProperties);

        pageProperties.setValue(pageValueProperties);

        pagesProperties.add(pageProperties);


    }


    /**
     * Gives each page from the query a footnote list, which is empty when the body holds no
     * sp-footnote macro.
     */
    private void prepareOnlyFootnotePages(List<Long> footnotesPageIds, List<PageProperties> pagesProperties, Map<String, String> sfmPageMappings, Map<String, String> userMappings) {

        if(!footnotesPageIds.isEmpty() ){

            for(Long contentId:footnotesPageIds){

                PageValueProperties pageValueProperties = new PageValueProperties();

                // user_key and id_page were prepared
                PageProperties pageProperties = prepareGeneralPagePptes(contentId,sfmPageMappings, userMappings);

                if(pageProperties==null){
                    continue;
                }

                pageValueProperties.setFootnote(getPagefootnotesPptes(contentId));

                // A page the status pass already added gets its footnotes in that same entry
                Optional<PageProperties> existPageProps = pagesProperties.stream()
                        .filter(pageProps -> pageProperties.getId_page() != null && pageProperties.getId_page().equals(pageProps.getId_page())).findAny();
                // An entry whose mapped id is null never matches, so in that case a new entry is
                // added.
                if(existPageProps.isPresent()){
                    // getValue() is non-null here because every pass adds its entries with the
                    // value already set.
                    existPageProps.get().getValue().setFootnote(pageValueProperties.getFootnote());
                    continue;
                }

                pageProperties.setValue(pageValueProperties);

                pagesProperties.add(pageProperties);
            }
        }

    }


    /**
     * Turns a server user name into a cloud account id through the user's email. Returns "" rather
     * than null for a null name or map, an unknown user, an email with no mapping, or a lookup
     * failure.
     */
    private String getCloudAccountIdUsingUserName(String userName, Map<String, String> userMappings) {

        try{

            if (userName == null || userMappings == null) {

                return "";
            }

            User user = userManager.getUser(userName);
            if (user == null) {
                return "";
            }

            // The key is "email/" followed by the user's address, which is the form used in the
            // identity:user mapping.
            String cloudUserkey = userMappings.get("email/" + user.getEmail());

            if (cloudUserkey == null) {
                return "";
            }
            else {
                return cloudUserkey;
            }

        }catch(EntityException e){

            log.debug(stackTraceToString(e));
            return "";
        }

    }

    /**
     * Get all footnotes on a page
     * @param pageId
     * @return
     */
    private List<FootnoteProperties> getPagefootnotesPptes(Long pageId){

        List<FootnoteProperties> pageFootnotes = new ArrayList();

        if(pageId==null){
            return pageFootnotes;
        }

        Page page = pageManager.getPage(pageId.longValue());

        if(page==null){
            return pageFootnotes;
        }

        String pageBody = page.getBodyAsString();

        // Finds each sp-footnote macro in the order it appears. Group 1 is the text between the
        // macro name and the first closing tag after it. Without DOTALL the dot stops at line
        // breaks, so a macro is matched only when it sits on one line.
        Pattern patternMacro = Pattern.compile("<ac:structured-macro ac:name=\"sp-footnote\"(.*?)</ac:structured-macro>");
        Matcher matcherMacro = patternMacro.matcher(pageBody);

        while (matcherMacro.find())
        {
            pageFootnotes.add(getSingleFootnotePptes(matcherMacro.group(1)));
        }

        return pageFootnotes;
    }

    /**
     * Get details of footnote
     * @param macroData String data containing properties of a single footnote packed in an XML block
     * @return the footnote properties struct
     */
    private FootnoteProperties getSingleFootnotePptes(String macroData){

        FootnoteProperties footnoteProperties = new FootnoteProperties();

        // Each pattern captures a parameter's text up to the next "<", so a value that contains
        // inner markup keeps only its leading text; "data" becomes the title and "note" the
        // description.
        Pattern patternDescription = Pattern.compile("<ac:parameter ac:name=\"note\">(.*?)<");
        Pattern patternTitle = Pattern.compile("<ac:parameter ac:name=\"data\">(.*?)<");

        Matcher matcherDescription = patternDescription.matcher(macroData);
        Matcher matcherTitle = patternTitle.matcher(macroData);

        // Only the first occurrence of each parameter is used, and a missing parameter leaves that
        // field unset.
        if (matcherTitle.find())
        {
            // HTML entities are decoded, so "&amp;" becomes "&".
            footnoteProperties.setTitle(StringEscapeUtils.unescapeHtml(matcherTitle.group(1)) );
        }
        if (matcherDescription.find())
        {
            footnoteProperties.setDescription(StringEscapeUtils.unescapeHtml(matcherDescription.group(1)));
        }

        return footnoteProperties;
    }

    /**
     * Convert exception stack trace to string
     * @param e: Throwable the exception to be converted
     * @return String the stringified stacktrace
     */
    public static String stackTraceToString(Throwable e) {

        // Output is the exception's toString, then " : ", then one stack frame per line; causes
        // are not included.
        StringBuilder sb = new StringBuilder();
        sb.append(" "+e.toString() + " : ");

        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
    /**
     * Split a list into batches of 500 when it holds more than 700 entries
     * @param originalList the original list
     * @return List of List<String> the split list
     */
    public static List<List<String>> splitIntoMultipleLists(List<String> originalList) {

        List<List<String>> splitLists = new ArrayList<>();

        // Null or empty input gives an empty list, which getContentIdList treats as having no
        // spaces.
        if(originalList==null || originalList.isEmpty()){

            return splitLists;
        }

        // A list of up to 700 keys is returned whole as a single batch.
        if(originalList.size() <=700) {
            splitLists.add(originalList);
            return splitLists;
        }

        int batchSize =500;

        // Example: 1201 keys give the sublists [0,500), [500,1000) and [1000,1201). Sublists are
        // views of the input list, so the input must not change while they are in use.
        for (int i = 0; i < originalList.size(); i += batchSize) {
            splitLists.add(originalList.subList(i, Math.min(i + batchSize, originalList.size())));
        }

        return splitLists;

    }


    /** Prepare Progress Bars for Pages
     *  @param advancedProgressBarPageIds List of Page Ids on which there is progress-bar-advanced on
     *  @param  pagesProperties: List of PageProperties that will be amended with the progress-bar-advanced
     */
    private void prepareProgressBarAdvanced(List<Long> advancedProgressBarPageIds, List<PageProperties> pagesProperties, Map<String, String> sfmPageMappings, Map<String, String> userMappings) {

        // Walks the same content ids as the other passes; pages without a progress-bar-advanced
        // macro are skipped in the per-page method.
        if (advancedProgressBarPageIds.isEmpty()) {
            return;
        }

        for(Long contentId:advancedProgressBarPageIds){

            prepareSinglePageProgressBarAdvanced(contentId,pagesProperties,sfmPageMappings,userMappings);

        }
    }


    /** Prepare single page progress bar
     *  @param contentId: Long the page id for which we are preparing the progress bar advanced
     *  @param  pagesProperties: List<PageProperties> of PageProperties that will be amended with the current progress-bar-advanced
     */
    private void prepareSinglePageProgressBarAdvanced(Long contentId, List<PageProperties> pagesProperties, Map<String, String> sfmPageMappings, Map<String, String> userMappings){

        // Get all macros progress bar ids per page
        List<String> macroIds = getPageAdvancedProgessBarIds(contentId);

        if(macroIds.isEmpty()){
            return;
        }

        // Each stored bar is looked up by its macro id concatenated with the page id, so macro
        // "pb1" on page 42 uses "pb142"; ids whose mapper result is null are dropped.
        List<AdvancedProgBarProps> marcoProgressBarbyPage = macroIds.stream()
                .map(macroId -> AdvancedProgressBarMapper.convertProgressBarToDTO(configurationService.getProgressBar(macroId+contentId ), macroId))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        /*
         * The ProgBarId would not be unique per page , we are concatenating the page ID before we do any
         * Operation on ID
         */
        marcoProgressBarbyPage.stream().forEach(advancedProgBarValueProps -> {
                    // Steps use the same kind of key, the bar's id followed by the page id, and
                    // are converted into step DTOs for this bar.
                    List<AdvancedProgBarStepProps> steps = Stream.of(configurationService.getPregressBarSteps(advancedProgBarValueProps.getId()+contentId)).
                            map(prog -> AdvancedProgressBarMapper.convertProgressBarStepToDTO(prog, advancedProgBarValueProps.getId())).collect(Collectors.toList());
                    advancedProgBarValueProps.setSteps(steps);


                    // Placing the progress bar in the page that it belongs to
                    if(sfmPageMappings.containsKey(""+contentId)){

                        Optional<PageProperties> existPageProps = pagesProperties.stream()
                                .filter(pageProps -> sfmPageMappings.get(""+contentId).equals(pageProps.getId_page())).findAny();
                        if(existPageProps.isPresent()){
                            // Every iteration sets the same full list of the page's bars, so once
                            // the first bar is processed the entry already holds all of them;
                            // steps set in later iterations show up through that shared list.
                            existPageProps.get().getValue().setAdvancedProgressBarProperties(marcoProgressBarbyPage);

                        }else {
                            // A new entry is built only when no earlier pass added one with this
                            // mapped page id.
                            PageValueProperties pageValueProperties = new PageValueProperties();
                            pageValueProperties.setAdvancedProgressBarProperties(marcoProgressBarbyPage);
                            PageProperties pageProperties = prepareGeneralPagePptes(contentId,sfmPageMappings, userMappings);
                            pageProperties.setValue(pageValueProperties);
                            pagesProperties.add(pageProperties);
                        }
                    }

                }
        );




    }


    /**
     * Collects the Id parameter of each progress-bar-advanced macro in the body, in order, and
     * skips macros that have none; the pattern has the same single-line limit as the footnote
     * pattern.
     */
    private List<String> getPageAdvancedProgessBarIds(Long pageId) {

        List<String> idsList = new ArrayList();

        if (pageId == null) {
            return idsList;
        }

        Page page = pageManager.getPage(pageId.longValue());

        if (page == null) {
            return idsList;
        }

        String pageBody = page.getBodyAsString();

        Pattern patternMacro = Pattern.compile("<ac:structured-macro ac:name=\"progress-bar-advanced\"(.*?)</ac:structured-macro>");
        Matcher matcherMacro = patternMacro.matcher(pageBody);

        while (matcherMacro.find()) {

            String macroId = getAdvancedProgressBarId(matcherMacro.group(1));

            if(macroId!=null){
                idsList.add(macroId);
            }
        }

        return idsList;
    }

    private String getAdvancedProgressBarId(String macroData) {

        // The captured id is entity-decoded before use, and a macro without an Id parameter yields
        // null.
        Pattern patternId = Pattern.compile("<ac:parameter ac:name=\"Id\">(.*?)<");

        Matcher matcherId = patternId.matcher(macroData);
        if (matcherId.find()) {
            return StringEscapeUtils.unescapeHtml(matcherId.group(1));
        }
        else {
            return null;
        }

    }

}
