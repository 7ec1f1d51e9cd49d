/*
 * Binds the main dashboard template and a date formatter to the generic dashboard flow. Subclasses
 * supply the results as a map of DashboardSpaceResult values keyed by string. The constructor
 * without managers leaves the ideation and glossary contexts without a space permission check.
 */
package fr.lanrotec.confluence.plugins.api.view.controller.dashboard;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.auth.LoginUriProvider;

import fr.lanrotec.confluence.plugins.api.model.dto.DashboardSpaceResult;

import java.text.SimpleDateFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DashboardMainViewController extends DashboardGenericServlet<Map<String, DashboardSpaceResult>>{

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(DashboardMainViewController.class);
	
    private static final String MACRO_TO_RENDER = "dashboards/dashboardMainView.vm";
    
    public DashboardMainViewController(final LoginUriProvider loginUriProvider,
							            final String dashboardContext) {
		super(loginUriProvider, dashboardContext, MACRO_TO_RENDER);
	}
    
    public DashboardMainViewController(final LoginUriProvider loginUriProvider,
    		final String dashboardContext, final PermissionManager permissionManager, 
    		SpaceManager spaceManager) {
		super(loginUriProvider, dashboardContext, MACRO_TO_RENDER, permissionManager, spaceManager);
	}

	@Override
	protected abstract Map<String, DashboardSpaceResult> getResults(HttpServletRequest request);
	
	@Override
	protected void loadExtraParams(final Map paramMap) {
	
		// A new formatter per request means none is shared between threads, which matters because
		// SimpleDateFormat is not thread-safe; the pattern prints the month as two digits and the
		// day unpadded, so month 3, day 5 gives 03 5.
		paramMap.put("formatDate", new SimpleDateFormat("MM d, yyyy HH:mm"));
	}

}
