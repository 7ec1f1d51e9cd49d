/*
 * Renders one navigation item. It turns the item name into an id made of letters, digits,
 * whitespace and decimal character codes, then passes the name, tab id, icon, body and page title
 * to the item Velocity template.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.util.Map;

/**
 * Macro to display a NAV item
 * 
 */
public class NavItemAdvanced extends LicensedMacro {

	/**
	 * Velocity template for a single navigation item.
	 */
	private final String TEMPLATE = "macros/sfa/NavItemadvanced.vm";
	@ConfluenceImport
	private SettingsManager settingsManager;

	String baseUrl;
	String spaceKey;
	String navItemName;
	String TabId;
	String icon;
	String navItemID;
	private I18nResolver i18nResolver;

	/*
	 *  Use the constructor based Spring wiring
	 */
	public NavItemAdvanced(@ComponentImport PluginLicenseManager licenseManager,
			SettingsManager settingsManager,
			I18nResolver i18nResolver,
			@ComponentImport TemplateRenderer templateRenderer) {
		super(licenseManager, i18nResolver, templateRenderer);
		this.settingsManager = settingsManager;
	}

	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	@Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context)
	throws MacroExecutionException {
		Map contextMap = MacroUtils.defaultVelocityContext();  
		// The base URL and the space key are read on each render and passed to the template.
		baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		spaceKey = context.getSpaceKey();

		if (parameters.containsKey("name")){
			navItemName = parameters.get("name");
			//Slugify
			String name = "";
			// Builds the id one character at a time. Letters, digits and whitespace are kept, and
			// every other character is replaced by its decimal char code. For example, "A&B"
			// becomes "A38B" and "Q-1" becomes "Q451".
			for (int i = 0; i < navItemName.length(); i++) {
				char character =  navItemName.charAt(i);
				if(Character.isDigit(character) || Character.isLetter(character) || Character.isSpace(character)){
					name += character;  
				}
				else
				{
					int ascii = character;
					// Assigning the char to an int yields its numeric code, which string
					// concatenation then appends as decimal digits.
					name += ascii;
				}
			}
			navItemID = name;
		}
		if (parameters.containsKey("TabId")){
			TabId = parameters.get("TabId");
		}
		// navItemIcon is put into the context only when the "icon" parameter is present.
		if (parameters.containsKey("icon")){
			icon = parameters.get("icon");
			if(icon == ""){
				contextMap.put("navItemIcon","");
			}
			else
			{
				contextMap.put("navItemIcon",icon);
			}
		}
		contextMap.put("TabId",TabId);    
		contextMap.put("navItemName",navItemName);
		contextMap.put("spaceKey",spaceKey);
		contextMap.put("baseUrl",baseUrl);
		contextMap.put("navItemID",navItemID);
		contextMap.put("body",body);
		// The title comes from the page context of the page being rendered.
		contextMap.put("pagetitle",context.getPageContext().getPageTitle());
		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	}

	@Override
	public BodyType getBodyType() {
		// Rich-text body, passed unchanged to the template as "body".
		return BodyType.RICH_TEXT;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
}
