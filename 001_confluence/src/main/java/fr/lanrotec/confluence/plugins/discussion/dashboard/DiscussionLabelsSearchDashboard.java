/*
 * Searches discussion-blueprint pages carrying the label from the request's label parameter, one
 * page of results at a time, and renders them through discussionLabelSearch.vm. getResults stores
 * the search, the label and the users' profile info in fields that loadExtraParams later passes to
 * the template, so getResults must run first for the same request. The label is HTML-escaped
 * before the template sees it.
 */
package fr.lanrotec.confluence.plugins.discussion.dashboard;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

import fr.lanrotec.confluence.plugins.api.util.SPGSearchUtils;
import fr.lanrotec.confluence.plugins.discussion.dashboard.model.DiscussionDashboardElementInfos;
import fr.lanrotec.confluence.plugins.discussion.dashboard.queries.PerformanceDbQueries;
import fr.lanrotec.confluence.plugins.discussion.model.User;
import fr.lanrotec.confluence.plugins.discussion.utils.DiscussionUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscussionLabelsSearchDashboard extends DiscussionGenericSearchController {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(DiscussionLabelsSearchDashboard.class);
	private static final String MACRO_TO_RENDER = "templates/dashboard/discussionLabelSearch.vm";
	/**
	 * Per-request data held on the servlet instance; each call to getResults overwrites it.
	 */
	private String paramLabel;
	private Map<String,User> discussionUsers;
	private final PerformanceDbQueries performanceDbQueries;
	public DiscussionUtilities discussionUtilities = new DiscussionUtilities();
	
	public DiscussionLabelsSearchDashboard(LoginUriProvider loginUriProvider, TemplateRenderer renderer, SearchManager searchManager,
											PageManager pageManager, UserAccessor userAccessor, 
			                               SettingsManager settingsManager,PerformanceDbQueries performanceDbQueries) {

		super(loginUriProvider, renderer, MACRO_TO_RENDER, searchManager, pageManager, userAccessor, settingsManager);
		this.performanceDbQueries=performanceDbQueries;
	}

	@Override
	protected List<DiscussionDashboardElementInfos> getResults(HttpServletRequest req) {
		try {
			Integer pageSize = getPageSize();
			paramLabel = req.getParameter("label");
			// The offset is zero-based while pageIndex is one-based: page 3 with size 20 starts at
			// result 40.
			searchResults = SPGSearchUtils.performPageSearch("discussion-blueprint", paramLabel, null, null,
					(pageIndex - 1)  * pageSize, pageSize);
			// Builds the dashboard map once to collect user profile info, and the return statement
			// builds it again for the listed entries.
			discussionUsers = performanceDbQueries.getDiscussionUsersProfilPicInfos(getDiscussionInfo(searchResults));

		} catch (Exception e) {
			// A failure is printed to standard error and execution goes on to the return below,
			// which uses whatever searchResults holds.
			e.printStackTrace();
		}
		return new ArrayList<DiscussionDashboardElementInfos>(getDiscussionInfo(searchResults).values());
	}

	@Override
	protected void loadExtraParams(Map paramMap) {
		paramMap.put("label", StringEscapeUtils.escapeHtml4(paramLabel));
		paramMap.put("searchDashobard", true);
		paramMap.put("discussionUsers", discussionUsers);
		paramMap.put("discussionUtilities", discussionUtilities);
		// This class's keys go in first, then the base adds its shared helpers; none of these keys
		// overlap with the base ones.
		super.loadExtraParams(paramMap);
	}

}
