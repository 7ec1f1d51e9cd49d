/*
 * Label dashboard for discussions. Inside a SAL transaction it fetches a map from label to integer
 * from the performance queries, then returns it sorted by label for the base label view
 * controller. A query failure is logged at debug level and yields an empty map, so the dashboard
 * renders with no labels instead of an error.
 */
package fr.lanrotec.confluence.plugins.discussion.dashboard;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import fr.lanrotec.confluence.plugins.api.view.controller.dashboard.DashboardLabelViewController;
import fr.lanrotec.confluence.plugins.discussion.dashboard.queries.PerformanceDbQueries;
import fr.lanrotec.confluence.plugins.api.util.SPGGeneralUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscussionLabelDashboard extends DashboardLabelViewController {
	private static final long serialVersionUID = 1L;
	private PerformanceDbQueries performanceDbUtils;
	private static final Logger log = LoggerFactory.getLogger(DiscussionMainDashboard.class);

	@ComponentImport
	private final TransactionTemplate transactionTemplate;

	public DiscussionLabelDashboard(LoginUriProvider loginUriProvider, PerformanceDbQueries performanceDbUtils,
			PermissionManager permissionManager, SpaceManager spaceManager,	TransactionTemplate transactionTemplate) {
		super(loginUriProvider, "discussion", permissionManager, spaceManager);
		this.performanceDbUtils = performanceDbUtils;
		this.transactionTemplate = transactionTemplate; 
	}

	@Override
	protected Map<String, Integer> getResults(HttpServletRequest req) {
		// The query runs inside transactionTemplate so its database access has a transaction. The
		// catch sits inside the callback, so the template itself never sees the exception and
		// returns the fallback normally.
		Map<String, Integer> results = transactionTemplate.execute(() -> {
					try {
						return performanceDbUtils.getDiscussionLabelsDashboard();
					} catch (Exception e) {
						log.debug(SPGGeneralUtils.stackTraceToString(e));
						return new HashMap<String, Integer>();
					}
		});
		
		// TreeMap sorts labels in natural String order, so uppercase comes first: "Bug" sorts
		// before "api".
		return new TreeMap<String, Integer>(results);
	}

}
