/*
 * Renders a tabbed navigation group. It reads the group name, navigation type and a one-based
 * active tab from the parameters. It then scans the rich-text body for attributes that carry the
 * group name, to build parallel lists of tab labels, ids and icons, and marks one "tabs-pane"
 * occurrence in the body as active. Colours come from the NavGroup that ConfigurationService
 * stores for this name and page; if none is stored, the defaults are saved as a new group. The
 * colours, an edit-permission flag for the current user and the collected lists go into a Velocity
 * context that the group template renders.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.entities.NavGroup;
import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macro to display a NAV Group
 * 
 */
public class NavGroupAdvanced extends LicensedMacro {

	/**
	 * Velocity template that renders the whole group from the context map built in
	 * executeWithLicense.
	 */
	private final String TEMPLATE = "macros/sfa/NavGroupadvanced.vm";
	/**
	 * Holds the stored colours of each group, keyed by group name and page id; it is read first
	 * and written when nothing is found.
	 */
	private ConfigurationService configurationService;
	private final static Logger log = LoggerFactory.getLogger(NavGroupAdvanced.class);
  
	@ComponentImport
	    private PageManager pageManager;
	
	@ComponentImport
    private SpaceManager spaceManager;
	@ComponentImport
    private PermissionManager permissionManager;
	@ComponentImport
	    private UserAccessor userAccessor;
	
	String outline;
	
	private I18nResolver i18nResolver;
	@ComponentImport
	private SettingsManager settingsManager;
/*
 *  Use the constructor based Spring wiring
 */
	 public NavGroupAdvanced(@ComponentImport PluginLicenseManager licenseManager,
			 ConfigurationService configurationService,
			 PageManager pageManager, UserAccessor userAccessor,
			 SpaceManager spaceManager, PermissionManager permissionManager,
			 SettingsManager settingsManager,
			 I18nResolver i18nResolver,
			 @ComponentImport TemplateRenderer templateRenderer) {
		super(licenseManager, i18nResolver, templateRenderer);
		 this.settingsManager = settingsManager;
	        this.pageManager = pageManager;
	        this.spaceManager = spaceManager;
	        this.permissionManager = permissionManager;
	        this.userAccessor = userAccessor;
	        this.configurationService = configurationService;
	        this.settingsManager = settingsManager;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context)
	throws MacroExecutionException {
		// Starts from Confluence's default Velocity context; every value collected below is added
		// to this map.
		Map contextMap = MacroUtils.defaultVelocityContext();  
		String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		String spaceKey = context.getSpaceKey();
		// The page id and the group name together identify the stored NavGroup record.
		long pageId = context.getPageContext().getEntity().getId() ;
		// Stays null when "name" is absent; the patterns below use String.valueOf, so they then
		// look for the literal text "null".
		String navTabName = null;
		String navType = null;
		int activeTab;

		if (parameters.containsKey("name")){
			navTabName = parameters.get("name");
		}
		if (parameters.containsKey("navigation")){
			navType = parameters.get("navigation");
		}
		
		if (parameters.containsKey("active-tab")){
			// Converts the one-based parameter to a zero-based index, so "2" becomes 1; a
			// non-numeric value makes parseInt throw NumberFormatException.
			activeTab = (Integer.parseInt(parameters.get("active-tab")))-1;
		}else {
			activeTab = 0;
		}
		//regex to get navitem id
		ArrayList<Map<String, String>> navMenu = new ArrayList<Map<String, String>>();
		ArrayList<String> navIcons = new ArrayList<String>();
		// Null when no group is stored for this name on this page; that case is handled by the
		// colour block further down.
		NavGroup navGroup = configurationService.getNavGroup(navTabName,pageId);
		// The capture is whatever lies between "spnav" and the quoted group name: with name
		// "menu", id="spnavHomemenu" yields "Home". Pattern.quote makes regex characters in the
		// name match literally.
		Pattern patternid = Pattern.compile("id=\"spnav(.*?)"+Pattern.quote(String.valueOf(navTabName))+"\"");
		Pattern patternName = Pattern.compile("name=\"spnav(.*?)"+Pattern.quote(String.valueOf(navTabName))+"\"");
		// Here the name comes before the capture: icon="spiconmenuhouse" with name "menu" yields
		// "house".
		Pattern patternicon = Pattern.compile("icon=\"spicon"+Pattern.quote(String.valueOf(navTabName))+"(.*?)\"");
		Matcher matcherId = patternid.matcher(body);
		Matcher matcherName = patternName.matcher(body);
		//get Label
		while (matcherId.find() && matcherName.find())
		{
			// Ids and names are paired in order of appearance. The loop ends as soon as either
			// matcher finds nothing more, so the menu holds as many entries as the smaller of the
			// two match counts.
			Map<String, String> curentNav = new HashMap<String, String>();
			// The body is XHTML, so captured text may hold entities such as &amp;, which are
			// turned back into characters here.
			curentNav.put("name",StringEscapeUtils.unescapeHtml(matcherName.group(1)));
			curentNav.put("id",StringEscapeUtils.unescapeHtml(matcherId.group(1)));
			navMenu.add(curentNav);
		}
		// An index past the last collected item falls back to the first tab.
		if (activeTab >= navMenu.size()) {
			activeTab = 0;
		}
		//Get Icon
		Matcher matchericon = patternicon.matcher(body);
		// Icons are collected on their own, so NavIcon can differ in length from NavMenu when an
		// item has no icon attribute.
		while (matchericon.find())
		{
			navIcons.add(matchericon.group(1));
		}
		//add active pane
		int index = body.indexOf("tabs-pane");
		
		// Walks the "tabs-pane" occurrences. Each step before activeTab moves index to the next
		// occurrence, and the step equal to activeTab inserts "active-pane " in front of it. With
		// activeTab 1, step 0 moves to the second occurrence and step 1 inserts there. If the
		// occurrences run out, index becomes -1 and nothing is inserted.
		for (int i = 0; (index >= 0) && (i <= activeTab); i++ )
		{
			if (i == activeTab){
				//insert class
				StringBuilder sb = new StringBuilder(body);
				sb.insert(index, "active-pane ");
				body = sb.toString();
			}else{
				//search other
				index = body.indexOf("tabs-pane",index+1);
			}
		}

		// An anonymous viewer gets no current user and so is given permission false.
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		if (currentUser != null) {
			// The page is looked up again by space key and the title of the page being rendered,
			// and EDIT permission is checked on it.
			final boolean testPermission = permissionManager.hasPermission (currentUser, Permission.EDIT, pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle()));
			contextMap.put("permission", testPermission);
		} 
		else{
			contextMap.put("permission", false);
		}
		
		//navTabExist?
		String color = "E9E9E9";
		// Default colours are hex digits without a leading '#'.
		String borderColor = "CCCCCC";
		String textColor = "333333";
		String selectColor = "FAFAFA";
		// A stored group's colours replace all four defaults.
		if (navGroup != null){
			color=navGroup.getColor();
			borderColor=navGroup.getBorderColor();
			textColor=navGroup.getTextColor();
			selectColor=navGroup.getSelectColor();
		}else{
			// A group seen for the first time is saved with the default colours, so later renders
			// of this page find it through getNavGroup.
			configurationService.AddNavGroup(pageId,spaceKey,color,borderColor,textColor,selectColor,navTabName);
		}

		// The group name reaches the template as navTabId.
		contextMap.put("navTabId",navTabName);
		contextMap.put("navType",navType);
		contextMap.put("color",color);
		contextMap.put("bordercolor",borderColor);
		contextMap.put("textcolor",textColor);
		contextMap.put("selectColor",selectColor);
		contextMap.put("NavMenu",navMenu);
		contextMap.put("NavIcon",navIcons);
		contextMap.put("spaceKey",spaceKey);
		contextMap.put("baseUrl",baseUrl);
		// This is the body after "active-pane " has been inserted, not the original markup.
		contextMap.put("body",body);
		contextMap.put("activeTab",activeTab);
		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	}

	@Override
	public BodyType getBodyType() {
		// The body is rich text because it holds the markup that the regexes above parse.
		return BodyType.RICH_TEXT;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}


}
