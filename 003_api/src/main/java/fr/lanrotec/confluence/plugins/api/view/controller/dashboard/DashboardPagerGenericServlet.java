/*
 * Adds page-based navigation to the dashboard servlet. It fixes the paging hooks: the requested
 * page is read from the page parameter, and the page links are described in a PagingInfo added to
 * the template parameters. Subclasses supply the total item count, may change the page size, and
 * can read pageIndex while building results.
 */
package fr.lanrotec.confluence.plugins.api.view.controller.dashboard;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

import fr.lanrotec.confluence.plugins.api.model.PagingInfo;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DashboardPagerGenericServlet<T> extends DashboardGenericServlet{
	private static final Logger log = LoggerFactory.getLogger(DashboardPagerGenericServlet.class);
    private static Integer DEFAULT_PAGE_SIZE = 5;
    private static final String PAGE_PARAMETER_REGEX = "[&?]page.*?(?=&|\\?|$)";
    /**
     * Per-request state held on the shared servlet; it is set before getResults and read again in
     * setPagingData.
     */
    protected Integer pageIndex;
    
    public DashboardPagerGenericServlet(LoginUriProvider loginUriProvider,
            String dashboardContext, String macroName) {
        super(loginUriProvider, dashboardContext, macroName);
    }
    
    public DashboardPagerGenericServlet(LoginUriProvider loginUriProvider, 
    							   TemplateRenderer renderer, 
    							   String dashboardContext, String macroName) {    	
        super(loginUriProvider, renderer, dashboardContext, macroName);
    }
    
    public DashboardPagerGenericServlet(final LoginUriProvider loginUriProvider,
    		final TemplateRenderer renderer, final String dashboardContext, 
    		final String macroName, final PermissionManager permissionManager, 
    		final SpaceManager spaceManager) {    	
    	super(loginUriProvider, renderer, dashboardContext, macroName, 
    			permissionManager, spaceManager);
	}

    
    protected final void setPagingIndex(HttpServletRequest request) {
    	// A missing page parameter, or one that does not parse as an integer such as abc, falls
    	// back to page 1.
    	if (request != null && request.getParameter("page")!= null )
        {
    		try {
    			pageIndex = Integer.valueOf(request.getParameter("page")); //clicked on a page number
    		}
    		catch (Exception e) {
    			log.error("forbidden paging parameter type");
    			pageIndex = 1;
    		}
        }
        else 
            pageIndex = 1; // 1st click on tab 
    }
    
    protected Integer getPageSize() {
        return DEFAULT_PAGE_SIZE;
    }
    
    protected final void setPagingData(HttpServletRequest request, Map paramMap) {
    	PagingInfo pagingInfo = new PagingInfo();
        String pageBaseLink = null;
        if (request != null) {
            // Example: for .../dash?space=A&page=3 the regex strips &page=3, leaving
            // .../dash?space=A as the base for page links.
            pageBaseLink = request.getRequestURL().toString() + "?" + (request.getQueryString() != null ? request.getQueryString() : "");
            pageBaseLink = pageBaseLink.replaceAll(PAGE_PARAMETER_REGEX, "");
        }
        
        int pageCount = 0;
        if (getTotalDataCount() != null) {
            // Example: 12 items with page size 5 gives ceil(2.4) = 3 pages; a null count gives 0,
            // so PagingInfo keeps its defaults.
            pageCount = (int) Math.ceil((double) getTotalDataCount() / getPageSize());
        }
        if (pageCount > 1) {
            if (pageBaseLink != null) {
                pagingInfo.setDoPaginate(true);
            }
            pagingInfo.setPageCount(pageCount);
            pagingInfo.setCurrentPage(pageIndex);
            pagingInfo.setPageBaseLink(pageBaseLink);
            // A window of up to three pages on each side, clamped to the valid range: page 2 of 3
            // gives 1 to 3.
            pagingInfo.setRangeStart(Math.max(pageIndex - 3, 1));
            pagingInfo.setRangeEnd(Math.min(pageIndex + 3, pagingInfo.getPageCount()));
        }
       
        // Put even for a single page, so the template can always read pagingInfo.
        paramMap.put("pagingInfo", pagingInfo);
    }
    
    
    
    /**
     * Total number of items across all pages; null means no paging.
     */
    protected abstract Long getTotalDataCount();
}
