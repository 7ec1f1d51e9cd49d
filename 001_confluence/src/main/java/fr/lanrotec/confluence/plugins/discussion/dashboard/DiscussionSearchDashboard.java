/*
 * Title search dashboard for discussions. The request term is XSS-filtered, then used both for one
 * page of database results and for a separate count query, and the output is rendered through
 * discussionSearch.vm. getResults fills discussionDashboardList and discussionUsers, and
 * loadExtraParams passes them with the HTML-escaped term to the template. getResults must
 * therefore run before loadExtraParams and getTotalDataCount, both of which rely on the stored
 * term. Paging totals come from the database count, not from the inherited searchResults.
 */
package fr.lanrotec.confluence.plugins.discussion.dashboard;

import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;

import fr.lanrotec.confluence.plugins.discussion.dashboard.model.DiscussionDashboardElementInfos;
import fr.lanrotec.confluence.plugins.discussion.dashboard.queries.PerformanceDbQueries;
import fr.lanrotec.confluence.plugins.discussion.model.User;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.utils.DiscussionUtilities;
import fr.lanrotec.confluence.plugins.api.util.SPGGeneralUtils;
import fr.lanrotec.confluence.formatting.security.XssProtection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscussionSearchDashboard extends DiscussionGenericSearchController
{
    private static final String MACRO_TO_RENDER = "templates/dashboard/discussionSearch.vm";
    /**
     * The filtered term is kept so that getResults, getTotalDataCount and loadExtraParams use the
     * same value within one request.
     */
    private String term;
    private final PerformanceDbQueries performanceDbQueries;
    /**
     * Starts empty so loadExtraParams has a list even before a search. It is set to null when the
     * search step throws.
     */
    private List<DiscussionDashboardElementInfos> discussionDashboardList;
    private Map<String, User> discussionUsers;
    private static final Logger LOG = LoggerFactory.getLogger(DiscussionSearchDashboard.class);

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    public DiscussionUtilities discussionUtilities = new DiscussionUtilities();

    public DiscussionSearchDashboard(LoginUriProvider loginUriProvider,
                                     TemplateRenderer renderer,
                                     CommentManager commentManager,
                                     SearchManager searchManager,
                                     PageManager pageManager,
                                     UserAccessor userAccessor,
                                     SettingsManager settingsManager,
                                     PerformanceDbQueries performanceDbQueries,
                                     TransactionTemplate transactionTemplate) {
        super(loginUriProvider, renderer, MACRO_TO_RENDER, searchManager, pageManager, userAccessor, settingsManager);
        this.performanceDbQueries = performanceDbQueries;
        this.discussionDashboardList = new ArrayList<>();
        this.discussionUsers = new HashMap<>();
        this.transactionTemplate=transactionTemplate;
    }

    @Override
    protected List<Discussion> getResults(HttpServletRequest req) {
        XssProtection xssProtection = new XssProtection();
        // Filtering happens once here; the HTML-escaped copy for the template is made separately
        // in loadExtraParams.
        term = xssProtection.filterString(req.getParameter("term"));
        Integer pageSize = getPageSize();
        List<Discussion> results = null;
        try {
            // The lambda captures pageSize, so that variable must stay effectively final. The
            // offset is zero-based: pageIndex 2 with size 10 skips 10 rows.
            Map<String, DiscussionDashboardElementInfos> mapInfosDashboard = transactionTemplate.execute(() -> {
                            try {
                               return performanceDbQueries.getDiscussionsbyDiscussionTitle(term, pageSize,
                                        (pageIndex - 1)  * pageSize);


                            } catch (Exception e) {
                                // Query errors are logged and replaced by an empty map, so the
                                // code below goes on with no entries instead of reaching the outer
                                // catch.
                                LOG.debug(SPGGeneralUtils.stackTraceToString(e));
                                return new HashMap<String, DiscussionDashboardElementInfos>();
                            }
                    });

            // An empty map still replaces the list and the user map; only a null result keeps
            // their previous values.
            if(mapInfosDashboard != null) {
                discussionDashboardList = new ArrayList<>(mapInfosDashboard.values());
                // Profile info is looked up for the same page of results, outside the transaction
                // callback.
                discussionUsers = performanceDbQueries.getDiscussionUsersProfilPicInfos(mapInfosDashboard);
            }
            else {
                return results;
            }
        } catch(Exception e) {
            // Reached when building the list or the user map fails. The list becomes null while
            // discussionUsers keeps its earlier value.
            LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            discussionDashboardList = null;
        }
        return results;
    }

    @Override
    protected Long getTotalDataCount() {
        // The count uses only the term and not paging, so it is the total across all pages. A
        // failure or a null count is reported as zero, so a database error shows an empty pager.
        Long countDisscussions = null;
        try {
            countDisscussions = performanceDbQueries.countDiscussionsbyDiscussionTitle(term);
        } catch(Exception e) {
            LOG.debug(SPGGeneralUtils.stackTraceToString(e));
        }
        return countDisscussions != null ? countDisscussions : 0L;
    }

    @Override
    protected void loadExtraParams(Map paramMap) {
        paramMap.put("term", StringEscapeUtils.escapeHtml4(term));
        paramMap.put("discussionDashboardList", discussionDashboardList);
        paramMap.put("discussionUsers", discussionUsers);
        paramMap.put("discussionUtilities", discussionUtilities);
        paramMap.put("searchDashobard", true);
        // The shared helpers from the base are added after this class's keys.
        super.loadExtraParams(paramMap);
    }
}
