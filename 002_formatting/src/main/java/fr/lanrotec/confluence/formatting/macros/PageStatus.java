/*
 * Renders a status badge for the current page. It reads the status, the name of the user who set
 * it and its date from Bandana storage, using keys that end with the page id. When no status is
 * stored, it falls back to "draft" and the page's last modifier and last modification date. The
 * user name is resolved to a full name, EDIT permission of the viewer is checked, and everything
 * goes to the template together with the text, width and hide parameters. isDeprecatedUser
 * chooses, by build number, between two sets of user lookup methods.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;

import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macro to display the status of the page
 * 
 */
public class PageStatus extends LicensedMacro {
	/**
	 * Velocity template for the status badge.
	 */
	@SuppressWarnings("unused")
	private final String TEMPLATE = "macros/pageStatus.vm";
	/**
	 * Key-value store that holds the status, user and date strings under the "SPpageStatus"
	 * context.
	 */
	private BandanaManager bandanaManager;
	@ConfluenceImport
	private UserAccessor userAccessor;
	@ConfluenceImport
	private PermissionManager permissionManager;
	@ConfluenceImport
	private SettingsManager settingsManager;

	private static final Logger log = LoggerFactory.getLogger(PageStatus.class);

	/*
	 * Use the constructor based Spring wiring
	 */
	public PageStatus(@ComponentImport PluginLicenseManager licenseManager,
			BandanaManager bandanaManager,
			UserAccessor userAccessor,
			PermissionManager permissionManager,
			SettingsManager settingsManager,
			I18nResolver i18nResolver,
			@ComponentImport TemplateRenderer templateRenderer) {
		super(licenseManager, i18nResolver, templateRenderer);
		this.bandanaManager = bandanaManager;
		this.userAccessor = userAccessor;
		this.permissionManager = permissionManager;
		this.settingsManager = settingsManager;
	}

	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	@Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context)
			throws MacroExecutionException {
		// Stays empty only if neither lookup branch below assigns it.
		String statusUser = "";
		Map contextMap = MacroUtils.defaultVelocityContext();  
		String spaceKey = context.getSpaceKey();
		// Name of the viewer, later resolved to a User for the permission check.
		String currentUserName = AuthenticatedUserThreadLocal.getUsername();
		String text;
		String status;
		String statusUsername;
		String statusDate;
		String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		Boolean userHasPermission;
		String width;
		String hide;
		Page currentPage;
		User currentUser;
		try { 
			// The rendered entity is expected to be a Page. The cast fails for any other content
			// type, which shows no status.
			currentPage = (Page) context.getPageContext().getEntity();
		}
		catch (ClassCastException e) { return ""; };

		if (parameters.containsKey("text")){
			text = parameters.get("text");
		} else {
			// "empty" and "false" are string values the template receives when the parameter is
			// absent.
			text = "empty";
		}
		if (parameters.containsKey("width")){
			width = parameters.get("width");
		} else {
			width = "empty";
		}
		if (parameters.containsKey("hide")){
			hide = parameters.get("hide");
		} else {
			hide = "false";
		}

		// The key is the prefix plus the page id, so page 1234 gives "SPpageStatus-1234"; the
		// value is read once to test it and again to use it.
		if (bandanaManager.getValue(new ConfluenceBandanaContext("SPpageStatus"),"SPpageStatus-"+currentPage.getId()) != null){
			status =(String) bandanaManager.getValue(new ConfluenceBandanaContext("SPpageStatus"),"SPpageStatus-"+currentPage.getId());
		} else {
			status = "draft";
		}

		// Only the status key is tested here; when it exists, the user key is read without its own
		// check.
		if (bandanaManager.getValue(new ConfluenceBandanaContext("SPpageStatus"),"SPpageStatus-"+currentPage.getId()) != null){
			statusUsername =(String) bandanaManager.getValue(new ConfluenceBandanaContext("SPpageStatus"),"SPpageStatusUser-"+currentPage.getId());
		} else {
			// The build-number check decides whether the last modifier's name comes from the user
			// object or from the name getter on the page.
			if(isDeprecatedUser()){
				statusUsername = currentPage.getLastModifier().getName();
			}
			else
			{
				statusUsername = currentPage.getLastModifierName();
			}
		}

		if(isDeprecatedUser()){
			// The full name is shown when the user resolves; otherwise the raw name is shown.
			if( userAccessor.getUserByName(statusUsername) != null) {
				statusUser = userAccessor.getUserByName(statusUsername).getFullName();
			}
			else{
				statusUser = statusUsername;
			}    
		}
		else
		{
			if( userAccessor.getUser(statusUsername) != null) {
				statusUser = userAccessor.getUser(statusUsername).getFullName();
			}
			else{
				statusUser = statusUsername;
			}    
		}

		if (bandanaManager.getValue(new ConfluenceBandanaContext("SPpageStatus"),"SPpageStatus-"+currentPage.getId()) != null){
			// A stored date is used as a preformatted string; only the fallback is formatted here.
			statusDate =(String) bandanaManager.getValue(new ConfluenceBandanaContext("SPpageStatus"),"SPpageStatusDate-"+currentPage.getId());
		} else {
			Date tempDate = currentPage.getLastModificationDate();
			// Same "MMM dd, yyyy HH:mm" pattern as the report's formatter; a new formatter is
			// built on each render.
			DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");  
			statusDate = dateFormat.format(tempDate);  
		}

		if(isDeprecatedUser()){
			// The viewer's name is resolved to a User with the same method family as above before
			// the permission check.
			currentUser = userAccessor.getUserByName(currentUserName);
		}
		else
		{
			currentUser = userAccessor.getUser(currentUserName);
		}
		userHasPermission = permissionManager.hasPermission(currentUser, Permission.EDIT, currentPage);

		contextMap.put("userHasPermission", userHasPermission);
		// The template receives the build-number flag as well.
		contextMap.put("isDeprecatedUser", isDeprecatedUser());
		contextMap.put("statusDate", statusDate);
		contextMap.put("statusUser", statusUser);
		contextMap.put("hide", hide);
		contextMap.put("width", width);
		contextMap.put("text", text);
		contextMap.put("status", status);
		contextMap.put("spaceKey", spaceKey);
		// The page id is passed so the template can refer to this page.
		contextMap.put("pageId", currentPage.getId());
		contextMap.put("baseUrl", baseUrl);

		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	/**
	 * Fetches bootstrapManager from the container on every call, which happens several times per
	 * render, and compares the build number with 4390. Integer.valueOf throws
	 * NumberFormatException for a non-numeric build number.
	 */
	private static boolean isDeprecatedUser(){
		BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
		return(Integer.valueOf(bootstrapManager.getBuildNumber()) >= 4390);
	}

}
