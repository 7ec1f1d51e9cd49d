/*
 * Renders a licensed, inline button macro from a Velocity template by combining macro parameters,
 * per-space settings stored under an id built from the key parameter, and defaults. Each style
 * value comes from the parameter when it is given, otherwise from the stored settings, otherwise
 * from a fixed default. The link is either a plain URL, which gets the http scheme added when it
 * has none, or a Confluence page path built from the global base URL. When a user with edit
 * permission views a button that has stored settings but no style parameters, the page's matching
 * button macros are rewritten with the stored values. A new page version is saved only if the body
 * changed.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.entities.ButtonParam;
import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;
import fr.lanrotec.confluence.plugins.api.util.SPGGeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class button extends LicensedMacro {

	final static private Logger log = LoggerFactory.getLogger(button.class);

	private static final String MACRO_TEMPLATE = "macros/sfa/button.vm";

	// main functionality
	private ConfigurationService configurationService;

	// some confluence dependencies
	private SpaceManager spaceManager;
	@ComponentImport
	private SettingsManager settingsManager;
	private PermissionManager permissionManager;
	@ComponentImport
	private PageManager pageManager;

	/**
	 * Replaced with the global base URL on every execution and used to build links to Confluence
	 * pages.
	 */
	private String baseUrl;
	/**
	 * Replaced with a fresh icon list on each execution and also put into the template context as
	 * listLogos.
	 */
	public List<String> listLogos = new ArrayList<String>();

	/**
	 * Rebuilt from the page on each call that rewrites button macros.
	 */
	private DefaultConversionContext conversionContext;
	private XhtmlContent xhtmlUtils;
	private I18nResolver i18nResolver;

	public button(ConfigurationService configurationService, @ComponentImport PluginLicenseManager pluginLicenseManager,
				  SpaceManager spaceManager, SettingsManager settingsManager, PermissionManager permissionManager,
				  PageManager pageManager, XhtmlContent xhtmlUtils, I18nResolver i18nResolver,
				  @ComponentImport TemplateRenderer templateRenderer) {
		super(pluginLicenseManager, i18nResolver, templateRenderer);
		this.configurationService = configurationService;
		this.spaceManager = spaceManager;
		this.settingsManager = settingsManager;
		this.permissionManager = permissionManager;
		this.pageManager = pageManager;
		this.xhtmlUtils = xhtmlUtils;
	}

	@Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

		log.info(" **************** execute macro Button *******************************");
		Map ctx = MacroUtils.defaultVelocityContext();

		/**
		 * Get basic info
		 */
		String spaceKey = context.getSpaceKey();
		baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		Page page = pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle());

		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		// Stays false for anonymous users, which also keeps the page rewrite below from running.
		boolean testPermission = false;
		if (currentUser != null) {
			// Edit permission is checked against the page looked up by space key and title.
			testPermission = permissionManager.hasPermission(currentUser, Permission.EDIT, page);
			ctx.put("permission", testPermission);
		} else
			ctx.put("permission", false);

		ctx.put("spaceKey", spaceKey);
		// Exposes this macro object itself to the template.
		ctx.put("instance", this);
		// Key parameter identifies the macro settings in the database
		String macroid = "";
		// The settings id is buttonmcro followed by the trimmed key, or just buttonmcro without a
		// key. For example, a key of " a1 " gives buttonmcroa1, and the updater below compares
		// each button macro's key in the same form.
		if (parameters.containsKey("key")) {
			macroid = parameters.get("key");
			macroid = macroid.trim();
		}
		macroid = "buttonmcro" + macroid;
		final String finalMacroid = macroid;
		ctx.put("macroid", macroid);
		// Get information already saved in database for this macro in this space.
		ButtonParam buttonParam = configurationService.getButtonParam(macroid, spaceKey);

		// get the list of logos from the utils
		listLogos = new SPGGeneralUtils().getIconList();
		ctx.put("listLogos", listLogos);

		/**
		 * Get passed parameters
		 */
		String label = "";
		if (parameters.containsKey("label"))
			label = parameters.get("label");
		ctx.put("label", label);

		// If URL usual.
		String url = "";
		if (parameters.containsKey("url")) {
			url = parameters.get("url");
			String target = url.trim();
			// The check runs on the trimmed value and ignores case, but the prefix is added to the
			// untrimmed value. Any URL that does not start with an http or https scheme gets the
			// http scheme added in front.
			if (!target.regionMatches(true, 0, "http://", 0, 7) && !target.regionMatches(true, 0, "https://", 0, 8))
				url = "http://" + url;
		}
		ctx.put("url", url);
		// If confluence page
		String urlconfluence = "";
		if (parameters.containsKey("urlconfluence"))
			urlconfluence = parameters.get("urlconfluence");
		// The template gets the raw page reference before it is turned into a link.
		ctx.put("titleconfpg", urlconfluence);
		if (!urlconfluence.isEmpty()) {
			// Spaces become plus signs. A reference SPACE:My Page yields
			// baseUrl/display/SPACE/My+Page, and without a colon the current space is used. With
			// more than one colon, only the first two parts count.
			urlconfluence = urlconfluence.replace(" ", "+");
			// Link confluence, add space Key before the name of page
			String linkSpaceKey = spaceKey;
			String[] urlparts = urlconfluence.split(":");
			if (urlparts.length > 1) {
				linkSpaceKey = urlparts[0];
				urlconfluence = urlparts[1];
			}
			// Replaces the plain url in the context, so a page reference wins when both are given.
			urlconfluence = baseUrl + "/display/" + linkSpaceKey + "/" + urlconfluence;
			// use the confluence page url as button url
			ctx.put("url", urlconfluence);
		}

		// Each block below uses the stored value only when the matching parameter is absent and
		// the stored value is non-empty; otherwise it uses the parameter, and failing that a
		// default. The defaults are a single space for colors, 15 for font size, false for shadow
		// and an empty icon. A null buttonParam always falls through to the parameter or the
		// default.
		String bgcolor = "";
		String fontsize = "";
		String fontColor = "";
		String boxshadow = "";

		//  In order of priority
		//    *********    Macro parameter    **********
		//    *********    Database value     **********
		//    *********    Default value      **********

		// database value
		if (buttonParam != null && buttonParam.getBgColor() != null && !buttonParam.getBgColor().isEmpty()
				&& !parameters.containsKey("backgroundColor")) {
			ctx.put("bgcolor", buttonParam.getBgColor());
		}

		// parameter value
		else if (parameters.containsKey("backgroundColor")) {
			// get the param backgroundColor
			bgcolor = parameters.get("backgroundColor");
			ctx.put("bgcolor", bgcolor);
		} else
			ctx.put("bgcolor", " ");

		if (buttonParam != null && buttonParam.getFontSize() != null && !buttonParam.getFontSize().isEmpty()
				&& !parameters.containsKey("fontSize")) {
			ctx.put("fontsize", buttonParam.getFontSize());
		}
		// parameter value
		else if (parameters.containsKey("fontSize")) {
			// get the param fontSize
			fontsize = parameters.get("fontSize");
			ctx.put("fontsize", fontsize);
		} else
			ctx.put("fontsize", "15");

		if (buttonParam != null && buttonParam.getFontColor() != null && !buttonParam.getFontColor().isEmpty()
				&& !parameters.containsKey("fontColor")) {
			ctx.put("fontcolor", buttonParam.getFontColor());
		}
		// parameter value
		else if (parameters.containsKey("fontColor")) {
			// get the params fontColor
			fontColor = parameters.get("fontColor");
			ctx.put("fontcolor", fontColor);
		} else
			ctx.put("fontcolor", " ");

			// box shadow
		if (buttonParam != null && buttonParam.getBoxShadow() != null && !buttonParam.getBoxShadow().isEmpty()
				&& !parameters.containsKey("boxShadowColor")) {
			// A stored shadow only switches the shadow on and its text is not passed, while a
			// parameter passes its own value.
			ctx.put("boxshadow", true);
		}
		// parameter value
		else if (parameters.containsKey("boxShadowColor")) {
			// get the params boxShadow
			boxshadow = parameters.get("boxShadowColor");
			ctx.put("boxshadow", boxshadow);
		} else
			ctx.put("boxshadow", false);

		// get the logo name
		if (buttonParam != null && buttonParam.getIconName() != null && !buttonParam.getIconName().isEmpty()
				&& !parameters.containsKey("icon")) {
			// Stored icon names are prefixed with icon-sp-, while parameter icons are used as
			// given.
			ctx.put("iconname", "icon-sp-" + buttonParam.getIconName());
		}
		// get logo value from parameters
		else if (parameters.containsKey("icon")) {
			String iconname = parameters.get("icon");
			ctx.put("iconname", parameters.get("icon"));
		} else
			ctx.put("iconname", "");

		// Update page macros basing on the got values
		String storedIcon = null;
		String storedBoxShadow = null;
		String storedBgcolor = null;
		String storedFontColor = null;
		String storedFontsize = null;

		if (buttonParam != null) {
			storedIcon = buttonParam.getIconName();
			storedBoxShadow = buttonParam.getBoxShadow();
			storedBgcolor = buttonParam.getBgColor();
			storedFontColor = buttonParam.getFontColor();
			storedFontsize = buttonParam.getFontSize();
		}
		
		// Copied into final locals so the anonymous updater can read them; they stay null when
		// nothing is stored.
		final String finalIcon = storedIcon;
		final String finalBoxShadow = storedBoxShadow;
		final String finalBgcolor = storedBgcolor;
		final String finalFontColor = storedFontColor;
		final String finalFontsize = storedFontsize;

		// Check if missed parameters are in the page, they will be updated from the database
		if (page != null && testPermission && !parameters.containsKey("fontSize") && buttonParam != null
				&& !parameters.containsKey("backgroundColor") && !parameters.containsKey("fontColor")
				&& !parameters.containsKey("fontSize") && !parameters.containsKey("icon") && !parameters.containsKey("boxShadowColor"))
		{
			// Reached only for a logged-in user with edit permission on an existing page whose
			// button has stored settings and none of the style parameters. The rewrite always sets
			// boxShadowColor on matching buttons, so once saved they carry that parameter and no
			// longer take this path.
			conversionContext = new DefaultConversionContext(page.toPageContext());
			// Starts as the current body, so a failed rewrite leaves it unchanged and nothing is
			// saved.
			String updatedBody = page.getBodyAsString();

			// Update the page macros with the stored values
			try {
				updatedBody = xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(), conversionContext,
						new MacroDefinitionUpdater() { // create the anonymous class
					@Override
					public MacroDefinition update(MacroDefinition macroDefinition) {
						String macroName = macroDefinition.getName();
						// Matching uses the same buttonmcro plus trimmed key rule as above, so
						// every button on the page sharing this key is rewritten, not only the one
						// being rendered.
						String macroKey = macroDefinition.getParameter("key");
						// only the button macros whose key gives this macro's settings id
						if (macroName.equals("sp-macro-button") && finalMacroid.equals("buttonmcro" + (macroKey == null ? "" : macroKey.trim()))) {
							// Missing or empty stored values leave that parameter untouched. The
							// exception is boxShadowColor, which is always set to true or false.
							if ( finalBgcolor != null && !finalBgcolor.isEmpty()  )
								macroDefinition.setTypedParameter("backgroundColor", finalBgcolor);
							if (finalFontColor != null && !finalFontColor.isEmpty() )
								macroDefinition.setTypedParameter("fontColor", finalFontColor);
							if (finalFontsize != null  && !finalFontsize.isEmpty())
								macroDefinition.setTypedParameter("fontSize", finalFontsize);
							if ( finalBoxShadow != null && !finalBoxShadow.isEmpty() )
								macroDefinition.setTypedParameter("boxShadowColor", true);
							else
								macroDefinition.setTypedParameter("boxShadowColor", false);
							if (finalIcon != null && !finalIcon.isEmpty() )
								macroDefinition.setTypedParameter("icon", "icon-sp-" + finalIcon);
						}
						return macroDefinition; // return the modified macro definition
					}
				});
			} catch (XhtmlException e) {
				e.printStackTrace();
			}
			// update and save version, when a macro of the page was updated
			final String finalBody = updatedBody;
			try {
				// Compares against the body before the rewrite; saving only on change avoids
				// creating a new version on every view.
				if (!finalBody.equals(page.getBodyAsString())) {
					// saveNewVersion applies the modification to the page and stores it as a new
					// version. Any exception here is printed and rendering continues.
					pageManager.saveNewVersion(page, new Modification<Page>() {
						@Override
						public void modify(Page page) {
							page.setBodyAsString(finalBody);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Renders with the values chosen above rather than the rewritten page body, so the first
		// view after a save already shows the stored styles.
		return VelocityUtils.getRenderedTemplate(MACRO_TEMPLATE, ctx);
	}

	@Override
	public Macro.BodyType getBodyType() {
		// With no body, the button is configured entirely by parameters and stored settings.
		return Macro.BodyType.NONE;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
