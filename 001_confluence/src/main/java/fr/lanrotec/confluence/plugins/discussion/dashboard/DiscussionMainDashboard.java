/*
 * Main discussion dashboard. It reads a map of DashboardSpaceResult entries from the performance
 * queries inside a SAL transaction and returns it to the base main view controller for rendering.
 * A failure is logged at debug level and becomes an empty map, so the dashboard shows no entries
 * instead of an error.
 */
package fr.lanrotec.confluence.plugins.discussion.dashboard;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import fr.lanrotec.confluence.plugins.api.model.dto.DashboardSpaceResult;
import fr.lanrotec.confluence.plugins.api.view.controller.dashboard.DashboardMainViewController;
import fr.lanrotec.confluence.plugins.discussion.dashboard.queries.PerformanceDbQueries;
import fr.lanrotec.confluence.plugins.api.util.SPGGeneralUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscussionMainDashboard extends DashboardMainViewController {

	private static final long serialVersionUID = 1L;

	public static final String DASHBOARD_CONTEXT_LINK = "discussion";

	private PerformanceDbQueries performanceDbUtils;
	private static final Logger log = LoggerFactory.getLogger(DiscussionMainDashboard.class);


	@ComponentImport
	private final TransactionTemplate transactionTemplate;

	public DiscussionMainDashboard(LoginUriProvider loginUriProvider, PerformanceDbQueries performanceDbUtils, TransactionTemplate transactionTemplate) {
		super(loginUriProvider, "discussion");
		this.performanceDbUtils = performanceDbUtils;
		this.transactionTemplate = transactionTemplate;
	}

	@Override
	protected Map<String, DashboardSpaceResult> getResults(HttpServletRequest req) {
		// The transaction wraps the query. The exception is caught inside the callback, so the
		// template returns normally with the empty fallback.
		return transactionTemplate.execute(() -> {
				try {
					log.debug("in transaction ");
					return performanceDbUtils.getAllDiscussionsInfos();
				} catch (Exception e) {
					log.debug(SPGGeneralUtils.stackTraceToString(e));
					return new HashMap<String, DashboardSpaceResult>();
				}
		});
	}

}
