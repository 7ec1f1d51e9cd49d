/*
 * Renders a tab pane around its rich-text body with a name, an icon and an anchor used as its link
 * target. Without an anchor parameter, the anchor is the absolute value of the name's hashCode.
 * When the page can be found by space key and title, that derived anchor is also written into
 * every tab-pane macro definition with the same name in the page's storage body. All values then
 * go to a Velocity template.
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

/**
 * Tab Pane Macro
 */
public class TabPane extends LicensedMacro {

	@ComponentImport
	private PageManager pageManager;
	private DefaultConversionContext conversionContext;
	private XhtmlContent xhtmlUtils;

	private final String TEMPLATE = "macros/tabPane.vm";

	private I18nResolver i18nResolver;

	/**
	 * Keeps the page manager and XHTML helper needed to rewrite macro definitions; the other
	 * dependencies go to LicensedMacro.
	 */
	public TabPane(@ComponentImport PluginLicenseManager licenseManager, PageManager pageManager,XhtmlContent xhtmlUtils,
			I18nResolver i18nResolver, @ComponentImport TemplateRenderer templateRenderer) {
		super(licenseManager, i18nResolver, templateRenderer);
		this.pageManager = pageManager;
		this.xhtmlUtils = xhtmlUtils;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

		Map map = MacroUtils.defaultVelocityContext();
		String spaceKey = context.getSpaceKey();
		
		// Defaults used when the name or icon parameters are absent.
		String tabName = "TabPane";
		String icon = "fip-icon-block";
		// May be null when no page matches the space key and title, in which case the storage body
		// is left untouched.
		Page page = pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle());
		String anchor = null;
		
		if (parameters.containsKey("name")) {
			tabName = parameters.get("name");
		}
		if (parameters.containsKey("icon")) {
			icon = parameters.get("icon");
		}
		if (parameters.containsKey("anchor")) {
			anchor = parameters.get("anchor");
		}
		
		// Final copy so the anonymous updater below can read the name.
		final String nameParam = tabName;
		
	    // Rewriting happens only when no explicit anchor was given.
	    if (page != null && anchor == null) {
	    	conversionContext = new DefaultConversionContext(page.toPageContext());
	    	try {
	    		// updateMacroDefinitions passes each macro of the storage body to the updater and
	    		// rebuilds the body from the returned definitions. The result is set back on the
	    		// Page object.
	    		page.setBodyAsString(xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(), conversionContext, new MacroDefinitionUpdater() {

					@Override
					public MacroDefinition update(MacroDefinition macroDefinition) {
						String macroName =  macroDefinition.getName();
						String macroTitle = macroDefinition.getParameter("name");
			            // Matches by name, so two panes named "Intro" on one page receive the same
			            // anchor.
			            if (macroName.equals("tab-pane") && nameParam.equals(macroTitle) ) {	
			            	String anchorVal = ""+(Math.abs(macroTitle.hashCode()));
							macroDefinition.setTypedParameter("anchor", anchorVal);
							map.put("anchor", anchorVal);
			            }
						return macroDefinition;
					}
	    			
	    		}));
			} catch (XhtmlException e) {
				// On a conversion error the trace is printed and rendering goes on with the
				// derived anchor.
				e.printStackTrace();
			}
	    }else {
	    	map.put("anchor", anchor);
	    }
	    
		// Overrides both values put above: the parameter if given, otherwise the hash-derived
		// anchor, so the output matches what was written into the definition.
		map.put("anchor", anchor == null?""+(Math.abs(tabName.hashCode())):anchor);
		map.put("tabName", tabName);
		map.put("icon", icon);
		// The body arrives already rendered, since the body type is rich text.
		map.put("body", body);

		map.put("pageId", context.getPageContext().getEntity().getId());

		return VelocityUtils.getRenderedTemplate(TEMPLATE, map);

	}

	/**
	 * RICH_TEXT makes Confluence render the pane's content before passing it to
	 * executeWithLicense.
	 */
	public Macro.BodyType getBodyType() {

		return Macro.BodyType.RICH_TEXT;
	}

	public Macro.OutputType getOutputType() {

		return Macro.OutputType.BLOCK;
	}

}
