/*
 * Shared base for paged discussion search dashboards. A subclass runs a search, stores it in
 * searchResults and calls getDiscussionInfo to turn the matching pages into dashboard entries
 * keyed by page id. The same call caches maps of last comments and last resolved comments, and
 * loadExtraParams hands them to the template with formatting helpers and managers. Paging totals
 * are read from the stored searchResults, so a subclass's getResults must set that field before
 * getTotalDataCount or loadExtraParams run.
 */
package fr.lanrotec.confluence.plugins.discussion.dashboard;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

import fr.lanrotec.confluence.plugins.api.view.controller.dashboard.DashboardPagerGenericServlet;
import fr.lanrotec.confluence.plugins.discussion.dashboard.model.DiscussionDashboardElementInfos;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;
import fr.lanrotec.confluence.plugins.discussion.model.utils.UserUtils;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers.DiscussionMapper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.velocity.tools.generic.DateTool;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class DiscussionGenericSearchController extends DashboardPagerGenericServlet<List<Page>> {

    private static final long serialVersionUID = 1L;
    private final UserAccessor userAccessor;
    private final SearchManager searchManager;
    private final SettingsManager settingsManager;
    private final PageManager pageManager;
    /**
     * Built by getDiscussionInfo from every stored discussion, not just the current page of
     * results. It stays null until that method has run.
     */
    private Map<String, Comment> allLastComment;
    private Map<String, Comment> allLastResolvedComment;

    @Autowired
    private DiscussionDAO discussionDAO;

    /**
     * A subclass search sets this field, and getTotalDataCount reads it for the pager total.
     */
    protected SearchResults searchResults;

    protected DiscussionGenericSearchController(LoginUriProvider loginUriProvider, TemplateRenderer renderer,
                                                String macroTorender, SearchManager searchManager, PageManager pageManager, UserAccessor userAccessor, SettingsManager settingsManager) {
        super(loginUriProvider, renderer, "discussion", macroTorender);
        this.searchManager = searchManager;
        this.userAccessor = userAccessor;
        this.settingsManager = settingsManager;
        this.pageManager = pageManager;

    }

    /**
     * Matches each searched page against all stored discussions by page id and stops at the first
     * match, so a page with several discussion records keeps only the first convertible one. Pages
     * with no convertible discussion are left out of the map. Each call also rebuilds the two
     * last-comment maps.
     */
    protected Map<String, DiscussionDashboardElementInfos> getDiscussionInfo(SearchResults searchResults) {

        List<Discussion> allDiscussionsAO = discussionDAO.getAll(Discussion.class);

        Map<String, DiscussionDashboardElementInfos> discussionDashboardMap = new HashMap<String, DiscussionDashboardElementInfos>();
        List<Searchable> entities = searchManager.convertToEntities(searchResults,
                SearchManager.EntityVersionPolicy.INDEXED_VERSION);

        for (Searchable content : entities) {
            // Assumes the search returns only pages; any other entity type makes this cast throw
            // ClassCastException.
            Long pageId = ((Page) content).getId();
            boolean isDiscussionFound = false;
            Iterator<Discussion> iterator = allDiscussionsAO.iterator();
            while (!isDiscussionFound && iterator.hasNext()) {
                Discussion discussionAO = iterator.next();
                DiscussionDashboardElementInfos discussion = DiscussionMapper
                        .convertDiscussionToDiscussionDashboardElementInfos(discussionAO);
                // When the mapper returns null for a discussion, that record never matches and the
                // scan moves on to the next one.
                if (discussion != null) {
                    if (discussionAO.getPageId().longValue() == pageId.longValue()) {
                        // Keys are the page id as decimal text, for example "12345".
                        discussionDashboardMap.put(String.valueOf(discussionAO.getPageId()), discussion);
                        isDiscussionFound = true;
                    }
                }

            }
        }
        allLastComment = DiscussionUtils.buildLastCommentMapForDiscussions(discussionDAO.getAll(Discussion.class));
        allLastResolvedComment = DiscussionUtils
                .buildLastResolvedCommentMapForDiscussions(discussionDAO.getAll(Discussion.class));
        return discussionDashboardMap;
    }

    @Override
    protected void loadExtraParams(Map paramMap) {
        paramMap.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());
        paramMap.put("userAccessor", userAccessor);
        paramMap.put("userUtils", new UserUtils());
        paramMap.put("date", new DateTool());
        // A new formatter is made on each call because SimpleDateFormat keeps internal state and
        // is not thread-safe.
        paramMap.put("simpleDateFormat", new SimpleDateFormat("MMM d, yyyy"));
        paramMap.put("pageManager", pageManager);
        paramMap.put("allLastComment", allLastComment);
        paramMap.put("allLastResolvedComment", allLastResolvedComment);
    }

    @Override
    protected Long getTotalDataCount() {
        // Uses the search's unfiltered result count instead of the size of the current page, so
        // the pager sees the whole total.
        return (long) searchResults.getUnfilteredResultsCount();
    }
}
