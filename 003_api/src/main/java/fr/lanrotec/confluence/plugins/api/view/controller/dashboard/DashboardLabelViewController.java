/*
 * Fixes the template to the labels dashboard view and requires the permission and space managers.
 * Concrete subclasses produce a String-to-Integer map as the results for each request.
 */
package fr.lanrotec.confluence.plugins.api.view.controller.dashboard;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.user.User;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DashboardLabelViewController extends DashboardGenericServlet<Map<String, Integer>>{

	private static final Logger log = LoggerFactory.getLogger(DashboardLabelViewController.class);
	
    private static final String MACRO_TO_RENDER = "dashboards/dashboardLabelsView.vm";
    protected User currentUser;
    
    public DashboardLabelViewController(final LoginUriProvider loginUriProvider,
            final String dashboardContext, final PermissionManager permissionManager, SpaceManager spaceManager) {
        super(loginUriProvider, dashboardContext, MACRO_TO_RENDER, permissionManager, spaceManager);
	}

	@Override
	protected abstract Map<String, Integer> getResults(HttpServletRequest request);

	/**
	 * Adds nothing, so the labels template receives only req and results, plus dashboardContext on
	 * GET.
	 */
	@Override
	protected void loadExtraParams(final Map paramMap) {
		
	}

}
