/*
 * Renders a tab group whose rich-text body holds already rendered tab panes. It parses the body
 * with Jsoup to build one PaneModel per top-level element with class tabs-pane, reading its id,
 * icon and title. It marks the first pane active by inserting a class into the raw body text. Then
 * it resolves the colour: a value neither starting with "#" nor missing is converted to a hex code
 * and, when the page is found, written into tabs-group macro definitions that carry the same
 * colour in the page's storage body. The panes, body and settings are then rendered through a
 * Velocity template.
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

import fr.lanrotec.confluence.formatting.models.PaneModel;
import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;
import fr.lanrotec.confluence.formatting.utilities.FormattingUtilities;

import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tab Group Macro
 */

public class TabsGroup extends LicensedMacro {

	private final String TEMPLATE = "macros/tabsGroup.vm";

	@ComponentImport
	private PageManager pageManager;
	private DefaultConversionContext conversionContext;
	private XhtmlContent xhtmlUtils;

	private I18nResolver i18nResolver;

	private static final Logger log = LoggerFactory.getLogger(TabsGroup.class);
	/**
	 * Stores the page manager and XHTML helper used for the colour rewrite; the remaining
	 * dependencies go to LicensedMacro.
	 */
	public TabsGroup(@ComponentImport PluginLicenseManager licenseManager, PageManager pageManager,XhtmlContent xhtmlUtils,
			I18nResolver i18nResolver, @ComponentImport TemplateRenderer templateRenderer) 
	{
		super(licenseManager, i18nResolver, templateRenderer);
		this.pageManager = pageManager;
		this.xhtmlUtils = xhtmlUtils;
	}

	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

		
		ArrayList<String> idList = new ArrayList<String>();
		// Filled in body order, which becomes the order of tab headers in the template.
		ArrayList<PaneModel> panes = new ArrayList<PaneModel>();
		Map map = MacroUtils.defaultVelocityContext();
		String color = "";
		String outline = "";
		String disposition = "";
		Long pageId = context.getPageContext().getEntity().getId();
		// Null when no page matches the space key and title; the storage rewrite is then skipped.
		Page page = pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle());
		
		// Disposition defaults to an empty string and is passed through unchanged.
		if (parameters.containsKey("disposition")) {
			disposition = parameters.get("disposition");
		}
		
	    // A missing colour is stored as a single space, a marker that later selects the branch
	    // passing " " to the template.
	    if (parameters.containsKey("color")) {
	        color = parameters.get("color");
	    }else {
	    	color = " ";
	    }
	    // Kept as the string "false", not a boolean.
	    if (parameters.containsKey("outline")) {
	        outline = parameters.get("outline");
	    }else {
	    	outline = "false";
	    }
		
		idList = new ArrayList<String>();
		/******************************************************************** 
		 * Get all panes models from body
		 ********************************************************************/
		try {
			// Jsoup wraps the fragment in html and body elements. Only direct children of body are
			// examined, so panes nested inside another element are not collected.
			Document doc = Jsoup.parse(body);
			Elements allElements = doc.body().children();
			for(Element e : allElements) {
				if (e.hasClass("tabs-pane")) {
					PaneModel pane = new PaneModel();
					// Each attribute is optional; a missing one leaves that PaneModel field unset.
					if (e.hasAttr("id")) {
						String elementAnchor = e.attr("id");
						pane.setAnchor(elementAnchor);
					}
					if (e.hasAttr("icon")) {
						String elementicon = e.attr("icon");
						pane.setIcon(elementicon);
					}
					if (e.hasAttr("title")) {
						String elementName = e.attr("title");
						pane.setName(elementName);
						// The short name is derived from the title by
						// FormattingUtilities.shortName.
						pane.setShortName(FormattingUtilities.shortName(elementName));
					}
					panes.add(pane);
				}
			}
		}catch (Exception e) {
			// Any parsing error is printed, and the panes collected up to that point are still
			// rendered.
			e.printStackTrace();
		}

		// Final copy for use inside the anonymous updater.
		final String colorParam = color;
		
		/******************************************************************** 
		 * Selection du premier onglet par defaut
		 *******************************************************************/
		int index = body.indexOf("tabs-pane");
		// Only the first occurrence is changed: class="tabs-pane" becomes class="active-pane
		// tabs-pane", so the first pane opens by default.
		if (index != -1) {
		    StringBuilder sb = new StringBuilder(body);
		    sb.insert(index, "active-pane ");
		    body = sb.toString();
		} 
			
	    // The converted colour is put first, so the template gets it even when no stored
	    // definition matches.
	    if (page != null && !color.startsWith("#") && !color.equals(" ")) {
	    	map.put("color", FormattingUtilities.convertColorFromStringToHexCode(colorParam));
	    	conversionContext = new DefaultConversionContext(page.toPageContext());
	    	try {
				page.setBodyAsString(xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(), conversionContext, new MacroDefinitionUpdater() {

					@Override
					public MacroDefinition update(MacroDefinition macroDefinition) {
						String macroName =  macroDefinition.getName();
						String macroColor = macroDefinition.getParameter("color");
			            // Only tabs-group definitions whose stored colour equals the parameter are
			            // changed.
			            if (macroName.equals("tabs-group") && !colorParam.startsWith("#") && colorParam.equals(macroColor)) {
			            	String colorDefinition = FormattingUtilities.convertColorFromStringToHexCode(colorParam);
							macroDefinition.setTypedParameter("color", colorDefinition);
							map.put("color", colorDefinition);
			            }
						return macroDefinition;
					}
	    			
	    		}));
			} catch (XhtmlException e) {
				// On failure the trace is printed; the converted colour already in the map is
				// kept.
				e.printStackTrace();
			}
	    }else if (colorParam.equals(" ")) {
	    	map.put("color", " ");
	    }else {
	    	// Reached for values starting with "#", or for a colour name when the page was not
	    	// found; the value is passed unconverted.
	    	map.put("color", color);
	    }

		map.put("disposition", disposition);
		map.put("outline", outline);
		// idList is put into the template context as an empty list.
		map.put("idList", idList);
		map.put("panes", panes);
		map.put("body", body);
		map.put("pageId", context.getPageContext().getEntity().getId());

		return VelocityUtils.getRenderedTemplate(TEMPLATE, map);
	}

	/**
	 * RICH_TEXT means the body holds already rendered panes, which the Jsoup pass above relies on.
	 */
	public Macro.BodyType getBodyType() {

		return Macro.BodyType.RICH_TEXT;
	}

	public Macro.OutputType getOutputType() {

		return Macro.OutputType.BLOCK;
	}

}
