/*
 * Renders one entry of a vertical navigation list as a licensed Confluence macro, filling a
 * Velocity template with the item's name, header, icon, rich-text body, space key, page id and an
 * anchor. When no anchor parameter is given and the current page is found, it sets that page
 * object's body to a version where every vertical-nav-item macro with the same name gets an anchor
 * parameter computed from the name. The template then receives that same computed anchor.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.util.Map;

public class VerticalNavItem extends LicensedMacro {

	@ComponentImport
	private PageManager pageManager;
	/**
	 * Rebuilt from the page being rendered on each call that rewrites macro definitions.
	 */
	private DefaultConversionContext conversionContext;
	private XhtmlContent xhtmlUtils;

	private final String TEMPLATE = "macros/verticalNavItem.vm";

	private I18nResolver i18nResolver;

	public VerticalNavItem(@ComponentImport PluginLicenseManager licenseManager,
						   PageManager pageManager,
						   XhtmlContent xhtmlUtils, I18nResolver i18nResolver,
						   @ComponentImport TemplateRenderer templateRenderer) {
		super(licenseManager, i18nResolver, templateRenderer);
		this.pageManager = pageManager;
		this.xhtmlUtils = xhtmlUtils;
	}

	@Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
		// Velocity context built from Confluence's defaults; each key put below becomes a template
		// variable.
		Map contextMap = MacroUtils.defaultVelocityContext();

		String spaceKey = context.getSpaceKey();
		String anchor = null;

		// Defaults apply only when a key is absent, so a present but empty parameter is kept as
		// the empty string. Without a header, the template receives the four-character text null
		// rather than a Java null.
		String navItemName = (parameters.containsKey("name")) ? parameters.get("name") : "VerticalNavItem";
		final String navItemHeader = (parameters.containsKey("header")) ? parameters.get("header") : "null";
		String icon = (parameters.containsKey("icon")) ? parameters.get("icon") : "fip-icon-block";
		// A non-null anchor skips the page rewrite and is passed to the template unchanged.
		anchor = (parameters.containsKey("anchor")) ? parameters.get("anchor") : null;

		// Looks the page up by the space key and title of the page being rendered; a null result
		// also skips the rewrite.
		Page page = pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle());

		if (page != null && anchor == null) {
			conversionContext = new DefaultConversionContext(page.toPageContext());

			try {
				page.setBodyAsString(xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(), conversionContext,
					new MacroDefinitionUpdater() { // create the anonymous class
						@Override
						public MacroDefinition update(MacroDefinition macroDefinition) {
							String macroName = macroDefinition.getName();
							String macroTitle = macroDefinition.getParameter("name");

							// give the matching nav item an anchor derived from its name
							if (macroName.equals("vertical-nav-item") && navItemName.equals(macroTitle)) {
								// Example: a name of abc has hash code 96354, giving the anchor
								// 96354. Math.abs turns negative hash codes into their positive
								// value.
								String anchorVal = Math.abs(macroTitle.hashCode())+"";
								macroDefinition.setTypedParameter("anchor", anchorVal);
								contextMap.put("anchor", anchorVal);
							}
							return macroDefinition; // return the modified macro definition
						}
					}));

			} catch (XhtmlException e) {
				e.printStackTrace();
			}
		} else {
			// Passes the given anchor, or null when no page was found; the put after this branch
			// sets the final value in either case.
			contextMap.put("anchor", anchor);
		}

		// Recomputes the same name hash as the updater, because the matched macro's title equals
		// navItemName. The template's anchor therefore matches the one written into the macro,
		// even if no macro matched or the rewrite threw.
		contextMap.put("anchor", (anchor == null) ? Math.abs(navItemName.hashCode())+"" : anchor);
		contextMap.put("navItemHeader", navItemHeader);
		contextMap.put("navItemName", navItemName);
		contextMap.put("icon", icon);
		contextMap.put("spaceKey", spaceKey);
		contextMap.put("body", body);
		contextMap.put("pageId", context.getPageContext().getEntity().getId());

		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	}

	@Override
	public Macro.BodyType getBodyType() {
		// A rich-text body means the item's content reaches the template as the body variable.
		return Macro.BodyType.RICH_TEXT;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}


}
