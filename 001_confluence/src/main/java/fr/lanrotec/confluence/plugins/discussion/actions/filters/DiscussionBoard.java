/*
 * Serves one page of a discussion board. A JSON filter posted in the request body selects the
 * space, statuses, categories, creator, date range and labels, and execute turns these into DAO
 * queries for the requested page of discussions and for a total count. The results are kept in
 * public fields as DTOs, pagination data, last-comment maps and per-page metadata, and the getters
 * and formatting helpers below expose them. These fields stay null until execute succeeds, so they
 * must not be read before it runs; a user without view permission on the space gets "error" and no
 * data.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.filters;

import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.lanrotec.confluence.plugins.api.util.SPGSearchUtils;
import fr.lanrotec.confluence.plugins.discussion.actions.admin.SaveReorganizedDiscussions;
import fr.lanrotec.confluence.plugins.discussion.model.PaginationInfo;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionStatus;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionType;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;
import fr.lanrotec.confluence.plugins.discussion.model.utils.UserUtils;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionDTO;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.FilterQuery;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers.DiscussionMapper;
import fr.lanrotec.confluence.plugins.discussion.utils.DiscussionUtilities;
import fr.lanrotec.confluence.plugins.discussion.utils.PaginationUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.tools.generic.DateTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionBoard extends ConfluenceActionSupport {

    private static final Logger log = LoggerFactory.getLogger(DiscussionBoard.class);
    private static final long serialVersionUID = 1L;

    public UserAccessor userAccessor;

    public PageManager pageManager;

    public LikeManager likeManager;

    /**
     * Copied from the query's macroID in execute; it can also be set through setMacroId.
     */
    public String macroId;

    public DateTool date;

    /**
     * Pattern used by getFormattedDate: abbreviated month, day, year, then 24-hour hours and
     * minutes.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm");
    public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy");

    /**
     * Built from discussionList at the end of execute by
     * DiscussionUtilities.getDiscussionPageMetadata.
     */
    public Map<String, Map<String, Object>> discussionPageMetaInfo;

    public String timeLineView;

    /**
     * Display flags copied as-is from the posted FilterQuery; execute does not interpret or check
     * them.
     */
    public String displayLikes;
    public String displayViews;
    public String displayAnswers;
    public String displayCreationDate;
    public String displayLastReply;
    public String displayContributors;

    public String baseUrl;

    /**
     * Current page of filtered discussions as DTOs, in the order the DAO query returns them.
     */
    public List<DiscussionDTO> discussionList;

    /**
     * Built from the Discussion entities of the current page through DiscussionUtils;
     * allLastResolvedComment below is the resolved-comment counterpart.
     */
    public Map<String, Comment> allLastComment;

    public Map<String, Comment> allLastResolvedComment;

    /**
     * Holds the requested page index, the computed page count and the page size.
     */
    public PaginationInfo paginationInfo;

    public DiscussionUtilities discussionUtilities = new DiscussionUtilities();

    public DiscussionType questionType = DiscussionType.QUESTION;

    /**
     * Field-injected by Spring, unlike the constructor-injected services, so it stays null until
     * injection has run; execute relies on it and on categoryDAO.
     */
    @Autowired
    private DiscussionDAO discussionDAO;

    @Autowired
    private CategoryDAO categoryDAO;

    /**
     * Source of the base URL that is copied into baseUrl on each execute call.
     */
    private final HostApplication hostApplication;

    private final SpaceManager spaceManager;

    /**
     * This constructor is used by Confluence to perform dependency injection for all services needed.
     *
     * @param userAccessor   UserAccessor service of Confluence
     * @param pageManager    PageManager service of Confluence
     * @param likeManager    LikeManager service of Confluence.
     * @param hostApplication HostApplication service giving the base URL.
     * @param spaceManager   SpaceManager service of Confluence.
     */
    public DiscussionBoard(UserAccessor userAccessor, PageManager pageManager, LikeManager likeManager, HostApplication hostApplication, SpaceManager spaceManager) {
        this.userAccessor = userAccessor;
        this.likeManager = likeManager;
        this.pageManager = pageManager;
        // One DateTool per action instance, shared by getDateTool and getDateWithGivenFormat.
        this.date = new DateTool();

        this.hostApplication = hostApplication;
        this.spaceManager = spaceManager;
    }


    /**
     * Checks VIEW permission on the space named by the query's skey before any DAO query. It
     * returns "error" without filling any result field, or SUCCESS once all of them are set.
     */
    public final String execute() throws Exception {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();

        Long[] pageIds = null;
        this.baseUrl = this.hostApplication.getBaseUrl().toString();
        FilterQuery query = new FilterQuery();

        // The filter is read as JSON only when the request has a content type; otherwise the
        // default FilterQuery built above is used. Only the first line of the body is read, so the
        // JSON must be sent on a single line.
        if (request.getContentType() != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
            String json = "";
            if (reader != null) {
                json = reader.readLine();
            }
            ObjectMapper mapper = new ObjectMapper();
            query = mapper.readValue(json, FilterQuery.class);
        }
        String spaceKey = query.getSkey();
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, this.spaceManager.getSpace(spaceKey))) {
            return "error";
        }
        this.macroId = query.getMacroID();

        List<DiscussionStatus> statusList = new ArrayList<DiscussionStatus>();
        // Maps each comma-separated status token to an enum value. Unknown tokens are ignored, so
        // a string containing none of the three tokens yields an empty status list.
        for (String status : query.getStatuses().split(",")) {
            if (status.equals("sp-discussion-status-new")) {
                statusList.add(DiscussionStatus.NEW);
            } else if (status.equals("sp-discussion-status-discus")) {
                statusList.add(DiscussionStatus.IN_DISCUSS);
            } else if (status.equals("sp-discussion-status-archived")) {
                statusList.add(DiscussionStatus.RESOLVED);
            }
        }

        List<Integer> categoryList = new ArrayList<Integer>();
        // Each non-empty entry loses its first 23 characters, and the rest is looked up as a
        // category label within the space. Entries that match no category are dropped, so only IDs
        // of existing categories reach the DAO.
        for (String categoryName : query.getCategories().split(",")) {
            if (!categoryName.isEmpty()) {
                DiscussionCategory category = categoryDAO.getCategoryForLabelAndSpaceKey(categoryName.substring(23,categoryName.length()), spaceKey);
                if (category != null) {
                    categoryList.add(category.getID());
                }
            }

        }

        this.timeLineView = query.getTimeLineView();
        this.displayLikes = query.getDisplayLikes();
        this.displayViews = query.getDisplayViews();
        this.displayAnswers = query.getDisplayAnswers();
        this.displayCreationDate = query.getDisplayCreationDate();
        this.displayLastReply = query.getDisplayLastReply();
        this.displayContributors = query.getDisplayContributors();

        Date startDate = null;
        Date endDate = null;
        // Dates filter only when both bounds are present; if either is empty, both stay null. A
        // bound that fails to parse becomes the current time, as getDateFromString shows.
        if (!query.getStart().isEmpty() && !query.getEnd().isEmpty()) {
            startDate = getDateFromString(query.getStart());
            endDate = getDateFromString(query.getEnd());
        }
        // The page size is configured per space and drives both the query offset and the page
        // count.
        int pageSize = PaginationUtils.getDiscussionListPageSize(spaceKey);

        // Without label terms, pageIds stays null and is passed to the DAO as null. With them,
        // pageIds comes from SPGSearchUtils, given the discussion blueprint label, the label terms
        // and the space key.
        String labels = query.getLabelsForLuceneQuery();
        if( labels != null && labels.length() > 0) {
            pageIds = SPGSearchUtils.getPagesIdsForLabel(SaveReorganizedDiscussions.DISCUSSION_BLUEPRINT_DEFAULT_LABEL, labels, spaceKey);
        }

        // pageIndex is 1-based. With pageIndex 3 and pageSize 10, the offset is (3 - 1) * 10 = 20,
        // so the query skips 20 matches and returns at most 10.
        List<Discussion> discussions = discussionDAO.getDiscussionFiltredByDateAndCreatorAndPagesIds(spaceKey, startDate, endDate, query.getCreator(), statusList.toArray(new DiscussionStatus[statusList.size()]), categoryList.toArray(new Integer[categoryList.size()]), pageIds, ((query.getPageIndex() - 1) * pageSize), pageSize);
        this.discussionList = discussions
                .stream()
                .map((element) -> DiscussionMapper.convertDiscussionToDiscussionDTO(element))
                .collect(Collectors.toList());

        // Counts with the same filters but without offset or limit, giving the total that the page
        // count is derived from.
        int nbDiscussionsInSpace = discussionDAO.getDiscussionCountFiltredByDateAndCreatorAndPagesIds(spaceKey, startDate, endDate, query.getCreator(), statusList.toArray(new DiscussionStatus[statusList.size()]), categoryList.toArray(new Integer[categoryList.size()]), pageIds);
        // Ceiling division. For 25 discussions at 10 per page, 25 / 10 = 2, and since 2 * 10 = 20
        // < 25 the count becomes 3; 0 discussions give 0 pages.
        int nbPages = nbDiscussionsInSpace / pageSize;
        if (nbPages * pageSize < nbDiscussionsInSpace) {
            nbPages++;
        }
        this.paginationInfo = new PaginationInfo(query.getPageIndex(), nbPages, pageSize);
        // Both comment maps cover only the Discussion entities of the current page, not the DTOs.
        this.allLastComment = DiscussionUtils.buildLastCommentMapForDiscussions(discussions);
        this.allLastResolvedComment = DiscussionUtils.buildLastResolvedCommentMapForDiscussions(discussions);

        // Uses a fresh DiscussionUtilities rather than the discussionUtilities field; the metadata
        // covers only the discussions on this page.
        this.discussionPageMetaInfo = new DiscussionUtilities().getDiscussionPageMetadata(this.discussionList);

        return SUCCESS;
    }

    /**
     * Parses a yyyy-MM-dd string. On failure it logs the error and returns the current date and
     * time instead of throwing, so a malformed bound still reaches the DAO as now.
     */
    private Date getDateFromString(String dateStr) {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = formatter.parse(dateStr);
        } catch (Exception e) {
            log.error("Parse Date format error : ", e);
        }
        return date;
    }

    public Map<String, Map<String, Object>> getDiscussionPageMetaInfo() {
        return this.discussionPageMetaInfo;
    }

    public List<DiscussionDTO> getDiscussionList() {
        return this.discussionList;
    }

    /**
     * Returns a new UserUtils on every call.
     */
    public UserUtils getUserUtils() {
        return new UserUtils();
    }

    public UserAccessor getUserAccessor() {
        return this.userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public PageManager getPageManager() {
        return this.pageManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public LikeManager getLikeManager() {
        return this.likeManager;
    }

    public void setLikeManager(LikeManager likeManager) {
        this.likeManager = likeManager;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }


    public PaginationInfo getPaginationInfo() {
        return this.paginationInfo;
    }

    public Map<String, Comment> getAllLastComment() {
        return this.allLastComment;
    }

    public String getMacroId() {
        return this.macroId;
    }

    public void setMacroId(String macroId) {
        this.macroId = macroId;
    }

    public DateTool getDateTool() {
        return this.date;
    }

    public String getFormattedDate(java.util.Date dateObject) {
        return this.dateFormat.format(dateObject);
    }

    /**
     * Delegates to the Velocity DateTool, so the format argument follows that tool's pattern
     * rules.
     */
    public String getDateWithGivenFormat(String format, java.util.Date dateObject) {
        return this.date.format(format, dateObject);
    }

    /**
     * Every call asks PageManager again; this action caches no pages.
     */
    public Page getDiscussionPage(Long pageId) {
        return this.pageManager.getPage(pageId);
    }

    /**
     * Both this and getDiscussionPageTitle dereference the result of getPage directly, so pageId
     * must name an existing page.
     */
    public java.util.Date getCreationDate(Long pageId) {
        return this.pageManager.getPage(pageId).getCreationDate();
    }

    public String getDiscussionPageTitle(Long pageId) {
        return this.pageManager.getPage(pageId).getTitle();
    }
}
