/*
 * Renders a vertical navigation menu from a rich-text body of rendered navigation items. It scans
 * top-level body elements whose data-title contains "spvnav" followed by the page id. It walks
 * their child nodes to fill four insertion-ordered maps keyed by nav value: the entry kind ("head"
 * or "li"), the icon, the header text and the anchor. It marks the first sp-nav-item as selected
 * in the raw body. It resolves the colour the same way as the tab group, converting a named colour
 * and writing it into matching vertical-nav-group definitions in the stored page. Everything is
 * then rendered through a Velocity template.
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
import fr.lanrotec.confluence.formatting.utilities.FormattingUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vertical Navigation Group Macro
 */
public class VerticalNavGroup extends LicensedMacro {

	private final String TEMPLATE = "macros/verticalNavGroup.vm";

	@ComponentImport
	private PageManager pageManager;
	private DefaultConversionContext conversionContext;
	private XhtmlContent xhtmlUtils;

	private I18nResolver i18nResolver;

	private static final Logger log = LoggerFactory.getLogger(VerticalNavGroup.class);
	/**
	 * Keeps the page manager and XHTML helper for the colour rewrite; the other dependencies go to
	 * LicensedMacro.
	 */
	public VerticalNavGroup(@ComponentImport PluginLicenseManager licenseManager, PageManager pageManager,XhtmlContent xhtmlUtils,
			I18nResolver i18nResolver, @ComponentImport TemplateRenderer templateRenderer) 
	{
		super(licenseManager, i18nResolver, templateRenderer);
		this.pageManager = pageManager;
		this.xhtmlUtils = xhtmlUtils;
	}

	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

		
		ArrayList<String> idmenuList = new ArrayList<String>();
		// LinkedHashMap keeps keys in first-insertion order, so entries render in body order;
		// putting an existing key again replaces the value but keeps its position.
		LinkedHashMap<String,String> mapVerticalNavMenu = new LinkedHashMap<String,String>();
		LinkedHashMap<String,String> mapVerticalNavIcon = new LinkedHashMap<String,String>();
		LinkedHashMap<String,String> mapVerticalNavHeader = new LinkedHashMap<String,String>();
		LinkedHashMap<String,String> mapVerticalNavAnchor = new LinkedHashMap<String,String>();
		Map map = MacroUtils.defaultVelocityContext();
		String spaceKey = context.getSpaceKey();
		// The page id identifies which navigation items in the body belong to this page.
		Long pageId = context.getPageContext().getEntity().getId();
		Page page = pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle());
		
		String color;
	    // A missing colour becomes a single space, which later selects the branch that passes " "
	    // through.
	    if (parameters.containsKey("color")) {
	        color = parameters.get("color");
	    }else {
	    	color = " ";
	    }
	    String outline;
	    // Outline and border default to the string "false" when absent.
	    if (parameters.containsKey("outline")) {
	        outline = parameters.get("outline");
	    }else {
	    	outline = "false";
	    }
	    String border;
	    if (parameters.containsKey("border")) {
	        border = parameters.get("border");
	    }else {
	    	border = "false";
	    }
		
		/******************************************************************** 
		 * Get all navigation items from body
		 ********************************************************************/
		try {
			// Only direct children of the parsed body are examined; deeper navigation containers
			// are ignored.
			Document doc = Jsoup.parse(body);
			Elements allElements = doc.body().children();
			for(Element parentElement : allElements) {
				if (parentElement.hasAttr("data-title")) {
					String parentID = parentElement.attr("data-title");
					// With page id 42, a data-title of "spvnav42menu" matches.
					if(parentID.contains("spvnav"+pageId)) {
						// The nav value is the text after the first occurrence of the page id:
						// "spvnav42menu" gives "menu".
						String navValue = parentID.substring(parentID.indexOf(""+pageId)+(""+pageId).length());
						System.out.println("Nav value:" + navValue);
						
						// childNodes includes text nodes as well as elements; only nodes carrying
						// data-title are used.
						List<Node> listChildren = parentElement.childNodes();
						
						for (Node child : listChildren) {
							if (child.hasAttr("data-title")) {
								String childID = child.attr("data-title");
								System.out.println("Child element is:" + childID);
								// With nav value "menu", a child titled "menuheadIntro" yields the
								// key "Intro", taken as the text after the first "head", and is
								// recorded as a heading.
								if (childID.contains(navValue+"head")) {
									String childValue = childID.substring(childID.indexOf("head")+4, childID.length());
									mapVerticalNavMenu.put(childValue, "head");
								}else {
									// Every non-heading child of one parent writes the same key.
									// The parent therefore yields one "li" entry, and a later
									// child's icon, header or id replaces an earlier one.
									mapVerticalNavMenu.put(navValue, "li");
									if(child.hasAttr("icon")) {
										mapVerticalNavIcon.put(navValue, child.attr("icon"));
									}
									if(child.hasAttr("data-header")) {
										mapVerticalNavHeader.put(navValue, child.attr("data-header"));
									}
									if(child.hasAttr("id")) {
										mapVerticalNavAnchor.put(navValue, child.attr("id"));
									}
								}
							}
						}
						
					}
				}
			}
		}catch (Exception e) {
			// Parsing errors are printed, and whatever was collected is still rendered.
			e.printStackTrace();
		}
		
			
		// Only the first "sp-nav-item" text gets "aui-nav-selected " inserted before it, so the
		// first item is selected by default.
		int index = body.indexOf("sp-nav-item");
		if (index != -1) {
		    StringBuilder sb = new StringBuilder(body);
		    sb.insert(index, "aui-nav-selected ");
		    body = sb.toString();
		}
		
		final String colorParam = color;
	    // A named colour with a known page is converted and put first, so the template has it even
	    // when no definition matches.
	    if (page != null && !color.startsWith("#") && !color.equals(" ")) {
	    	map.put("color", FormattingUtilities.convertColorFromStringToHexCode(colorParam));
	    	conversionContext = new DefaultConversionContext(page.toPageContext());
	    	try {
				// Every macro definition of the storage body passes through the updater, and the
				// rebuilt body is set back on the Page object.
				page.setBodyAsString(xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(), conversionContext, new MacroDefinitionUpdater() {

					@Override
					public MacroDefinition update(MacroDefinition macroDefinition) {
						String macroName =  macroDefinition.getName();
						String macroColor = macroDefinition.getParameter("color");
			            // Only vertical-nav-group definitions whose stored colour equals the
			            // parameter are changed.
			            if (macroName.equals("vertical-nav-group") && !colorParam.startsWith("#") && colorParam.equals(macroColor)) {
			            	String colorDefinition = FormattingUtilities.convertColorFromStringToHexCode(colorParam);
							macroDefinition.setTypedParameter("color", colorDefinition);
							map.put("color", colorDefinition);
			            }
						return macroDefinition;
					}
	    			
	    		}));
			} catch (XhtmlException e) {
				e.printStackTrace();
			}
	    }else if (colorParam.equals(" ")) {
	    	map.put("color", " ");
	    }else {
	    	// Values starting with "#", or any colour when the page was not found, are passed
	    	// unconverted.
	    	map.put("color", color);
	    }

		map.put("border", border);
		map.put("outline", outline);
		// The four maps share keys, so the template can look up icon, header and anchor using the
		// same key as the menu entry.
		map.put("mapVerticalNavMenu", mapVerticalNavMenu);
		map.put("mapVerticalNavIcon", mapVerticalNavIcon);
		map.put("mapVerticalNavHeader", mapVerticalNavHeader);
		map.put("mapVerticalNavAnchor", mapVerticalNavAnchor);
		map.put("spaceKey", spaceKey);
		map.put("body", body);
		map.put("pageId", pageId);

		return VelocityUtils.getRenderedTemplate(TEMPLATE, map);
	}

	/**
	 * RICH_TEXT delivers rendered item markup, which the data-title scan above relies on.
	 */
	public Macro.BodyType getBodyType() {

		return Macro.BodyType.RICH_TEXT;
	}

	public Macro.OutputType getOutputType() {

		return Macro.OutputType.BLOCK;
	}

}
