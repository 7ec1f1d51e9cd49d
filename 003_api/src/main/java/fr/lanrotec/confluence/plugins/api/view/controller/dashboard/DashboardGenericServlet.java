/*
 * Serves a dashboard page for GET and POST. It first checks that the caller may see the page, then
 * collects results and template parameters from subclass hooks, and renders a template into the
 * response. Each request runs through the same fixed sequence of setPagingIndex, getResults,
 * loadExtraParams and setPagingData, so a subclass can carry state set in one hook into a later
 * one. Access depends on dashboardContext: the ideation and glossary contexts check space
 * permissions, while every other context needs only a logged-in user. The template renderer comes
 * from a tracker created in the constructor and closed on destroy.
 */
package fr.lanrotec.confluence.plugins.api.view.controller.dashboard;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.User;

import fr.lanrotec.confluence.plugins.api.service.SPGTemplateRendererTracker;
import fr.lanrotec.confluence.plugins.api.service.impl.SPGTemplateRendererTrackerImpl;
import fr.lanrotec.confluence.plugins.api.util.SPGUrlUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DashboardGenericServlet<T> extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(DashboardGenericServlet.class);
    protected final SPGTemplateRendererTracker templateRendererTracker;
    protected final LoginUriProvider loginUriProvider;
    private final String macroToRender;
    private final String dashboardContext;
    /**
     * Null when the object is built by either constructor that does not take it; in that case the
     * ideation and glossary contexts skip the space check and render with no login check at all.
     */
    private PermissionManager permissionManager;
	private SpaceManager spaceManager;
    
    /**
     * The four constructors differ only in whether a renderer is handed to the tracker and whether
     * the permission and space managers are set.
     */
    public DashboardGenericServlet(LoginUriProvider loginUriProvider,
                                   String dashboardContext, String macroToRender) {
        templateRendererTracker = new SPGTemplateRendererTrackerImpl();
        this.loginUriProvider = loginUriProvider;
        this.macroToRender = macroToRender;
        this.dashboardContext = dashboardContext;
    }
    
    public DashboardGenericServlet(LoginUriProvider loginUriProvider, 
    							   TemplateRenderer renderer, String dashboardContext, String macroToRender) {    	
        templateRendererTracker = new SPGTemplateRendererTrackerImpl(renderer);
        this.loginUriProvider = loginUriProvider;
        this.macroToRender = macroToRender;
        this.dashboardContext = dashboardContext;        
    }
    
    public DashboardGenericServlet(LoginUriProvider loginUriProvider,
    		String dashboardContext, String macroName, final PermissionManager permissionManager, final SpaceManager spaceManager) {
	    templateRendererTracker = new SPGTemplateRendererTrackerImpl();
	    this.loginUriProvider = loginUriProvider;
	    this.macroToRender = macroName;
	    this.dashboardContext = dashboardContext;
	    this.permissionManager = permissionManager;
		this.spaceManager = spaceManager;
	}
    
    public DashboardGenericServlet(LoginUriProvider loginUriProvider, 
				   TemplateRenderer renderer, String dashboardContext, 
				   String macroName, final PermissionManager permissionManager, 
				   final SpaceManager spaceManager) {    	
    	templateRendererTracker = new SPGTemplateRendererTrackerImpl(renderer);
		this.loginUriProvider = loginUriProvider;
		this.macroToRender = macroName;
		this.dashboardContext = dashboardContext;
		this.permissionManager = permissionManager;
		this.spaceManager = spaceManager;
	}

    
    /**
     * Final so that subclasses change behaviour only through the hook methods. Synchronized, as
     * doGet is, because the hooks hand one request's state on through fields of the shared servlet.
     */
    @Override
    protected final synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
		// For ideation and glossary the test is space permission rather than login: the caller
		// passes when VIEW is granted on at least one of all spaces, and a null or empty list
		// redirects to login.
		if("ideation".equals(dashboardContext) || "glossary".equals(dashboardContext)){   
			if (permissionManager != null) {
				List<Space> permittedSpaces = permissionManager.getPermittedEntities(AuthenticatedUserThreadLocal.get(),
						Permission.VIEW, spaceManager.getAllSpaces());
				if (permittedSpaces == null || permittedSpaces.isEmpty()) {
					SPGUrlUtils.redirectToLogin(loginUriProvider, req, resp);
					return;
				}
			}
		} else {        
	        // Every other context needs only an authenticated user; no space permission is
	        // checked.
	        User user = AuthenticatedUserThreadLocal.getUser();
	        if (null == user){
	            log.error("User not found, redirecting to login page");
	            SPGUrlUtils.redirectToLogin(loginUriProvider, req, resp);
	            return;
	        }
		}
        
        // Runs before getResults so that a subclass's getResults can read the page index set for
        // this request.
        setPagingIndex(req);
    	// The map keys become the variable names the template sees; unlike doGet, the POST path
    	// does not add dashboardContext.
    	Map<String, Object> paramMap = new HashMap<String, Object>();
    	paramMap.put("req",req);
        paramMap.put("results",getResults(req));
        loadExtraParams(paramMap);
    	setPagingData(req, paramMap);
        // Encoding and content type are set before getWriter is called, since a writer obtained
        // earlier would keep the default encoding.
        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("text/html;charset=utf-8");
        final TemplateRenderer renderer = this.templateRendererTracker.getTemplateRendererService();
        // When no renderer is available the response ends with its headers set and an empty body;
        // the caller gets no error status.
        if (renderer == null){
            log.error("TemplateRenderer service not available");
            return;
        } 
        
        renderer.render(this.macroToRender, paramMap, resp.getWriter());
    }

    
    @Override
    protected final synchronized void doGet(HttpServletRequest req,
                               HttpServletResponse resp)
            throws ServletException, IOException {
		if("ideation".equals(dashboardContext) || "glossary".equals(dashboardContext)){
        	if (permissionManager != null) {
        		List<Space> permittedSpaces = permissionManager.getPermittedEntities(AuthenticatedUserThreadLocal.get(), Permission.VIEW, spaceManager.getAllSpaces());
	        	if(permittedSpaces==null||permittedSpaces.isEmpty()){
	        		SPGUrlUtils.redirectToLogin(loginUriProvider, req, resp);
		            return;
	        	}
        	}
        }else{
	        User user = AuthenticatedUserThreadLocal.getUser();
	        if (null == user){
	            log.error("User not found, redirecting to login page");
	            SPGUrlUtils.redirectToLogin(loginUriProvider, req, resp);
	            return;
	        }
        }
        
    	setPagingIndex(req);
    	Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("req",req);
        paramMap.put("results",getResults(req));
        // Only the GET path exposes dashboardContext to the template.
        paramMap.put("dashboardContext",dashboardContext);
        loadExtraParams(paramMap);
    	setPagingData(req, paramMap);
        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("text/html;charset=utf-8");
        final TemplateRenderer renderer = this.templateRendererTracker.getTemplateRendererService();
        if (renderer == null){
            log.error("TemplateRenderer service not available");
            return;
        } 
        
        renderer.render(this.macroToRender, paramMap, resp.getWriter());
    }

    /**
     * No-op hook, as is setPagingData below; DashboardPagerGenericServlet overrides both and makes
     * them final to supply the page index and paging links.
     */
    protected void setPagingIndex(HttpServletRequest request) {
    	
    }
    
    protected void setPagingData(HttpServletRequest request, Map paramMap) {
    	
    }

    @Override
    public void destroy() {
        // The tracker is closed before the servlet's own shutdown, so it can release the renderer
        // service.
        this.templateRendererTracker.closeTemplateRendererService();
        super.destroy();
    }
    
    /**
     * Called after getResults and before setPagingData, so it can overwrite entries put earlier,
     * while its own entries can in turn be replaced by pagingInfo.
     */
    protected abstract void loadExtraParams(Map paramMap);

    /**
     * Builds the value stored under results; it is called once per request, and only after the
     * access check has passed.
     */
    protected abstract T getResults(HttpServletRequest request);
}
