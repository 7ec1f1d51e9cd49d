/*
 * Renders a horizontal navigation bar whose tabs are described by the top-level elements of a
 * rich-text body. Jsoup parses the body, and every child carrying an id becomes a PaneModel whose
 * anchor, name, short name and icon come from its attributes. The first nav item in the raw body
 * is marked selected. A named colour is converted to a hex code, both for this render and, when
 * the content is a page, inside the page body's stored macro definitions. Everything then goes to
 * horizontalNavGroup.vm along with the space key and page id.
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

public class HorizontalNavGroup extends LicensedMacro {

	private final String TEMPLATE = "macros/horizontalNavGroup.vm";


	@ComponentImport
    private PageManager pageManager;
	
	/**
	 * Assigned in executeWithLicense just before the macro rewrite and read only by that call.
	 */
	private DefaultConversionContext conversionContext;
	private XhtmlContent xhtmlUtils;
	
	private I18nResolver i18nResolver;

	//Logger
	private static final Logger log = LoggerFactory.getLogger(HorizontalNavGroup.class);
	
	public HorizontalNavGroup(@ComponentImport final PluginLicenseManager licenseManager,
            final PageManager pageManager,
            final XhtmlContent xhtmlUtils,
            I18nResolver i18nResolver,
            @ComponentImport TemplateRenderer templateRenderer) {
        super(licenseManager,i18nResolver,templateRenderer);
        this.pageManager = pageManager;
        this.xhtmlUtils = xhtmlUtils;
    }

	
	// Add the macro to confluence
	  @Override
	  public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context)
               throws MacroExecutionException {
		  
	      //Data entrants
	      ArrayList<String> horizontalNavMenu = new ArrayList<String>();
	      ArrayList<PaneModel> horizontalItems = new ArrayList<PaneModel>();
			
	      Map contextMap = MacroUtils.defaultVelocityContext();

		  String spaceKey = context.getSpaceKey();
		  Long pageId = context.getPageContext().getEntity().getId();
		  // Looked up by space key and title. It is null for content that is not a page of the
		  // space, and a null page skips the colour rewrite.
		  Page page = pageManager.getPage(context.getSpaceKey(),context.getPageContext().getPageTitle());		  
		  
		  String color;
		  if(parameters.containsKey("color")){
			  color = parameters.get("color");
		  }else {
			  // A single space marks "no colour". It is passed to the template unchanged and is
			  // never converted.
			  color = " ";
		  }
		  
		  
		  String outline;
		  if(parameters.containsKey("outline")){
			  outline = parameters.get("outline");
		  }else{
			  outline = "false";
		  }
		  
		  
		//Parse HTML content
		    horizontalNavMenu = new ArrayList<String>();
			try {
				Document doc = Jsoup.parse(body);
				Elements allElements = doc.body().children();	
				// Only direct children of the parsed body are examined. Children without an id are
				// skipped, even if they carry a title or an icon.
				for(Element e :  allElements){
					PaneModel item = null;
					if(e.hasAttr("id")){
						item = new PaneModel();
						String elementAnchor =  e.attr("id");
						item.setAnchor(elementAnchor);
					}
					
					if(item != null && e.hasAttr("title")){
						String elementName = e.attr("title");
						item.setName(elementName);
						item.setShortName(FormattingUtilities.shortName(elementName));
					}
					
					if(item != null && e.hasAttr("icon")){
						String elementicon = e.attr("icon");
						item.setIcon(elementicon);	
					}

					if(item != null)
						horizontalItems.add(item);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// This is a plain text search, not a DOM edit: "aui-nav-selected " is inserted just
			// before the first "sp-nav-item". For example, class="sp-nav-item" becomes
			// class="aui-nav-selected sp-nav-item". The body is left unchanged when the text is
			// absent.
			int index = body.indexOf("sp-nav-item");
			if(index != -1){
				StringBuilder sb = new StringBuilder(body);
			    sb.insert(index,"aui-nav-selected ");
			    body = sb.toString();
			}
			
			
			final String colorParam = color;
			// Hex values and the blank marker skip conversion. A named colour such as "red" is
			// converted for this render and also rewritten in the page body.
			if (page != null && !color.startsWith("#") && !color.equals(" ")){
				contextMap.put("color", FormattingUtilities.convertColorFromStringToHexCode(colorParam));
				conversionContext = new DefaultConversionContext(page.toPageContext());
				try {
					// The updater rewrites every horizontal-nav-group macro on the page whose
					// stored colour equals this one, so that parameter becomes a hex code.
					// setBodyAsString then replaces the page object's body with the result.
					page.setBodyAsString((xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(),conversionContext, new MacroDefinitionUpdater() {
					    public MacroDefinition update(MacroDefinition macroDefinition){
					    	String macroName = macroDefinition.getName();
					    	String macroColor = macroDefinition.getParameter("color");
					        if(macroName.equals("horizontal-nav-group") && !colorParam.startsWith("#") && colorParam.equals(macroColor)){
					        	String colorDefinition = FormattingUtilities.convertColorFromStringToHexCode(colorParam);
					        	macroDefinition.setTypedParameter("color", colorDefinition);
								contextMap.put("color", colorDefinition);
							}
					        return macroDefinition;			       
					    }
					})));
				} catch (XhtmlException e) {
					e.printStackTrace();
				}
			}else{
				// This branch is reached for hex values, for the blank marker, and for a named
				// colour on content that is no page. In that last case the name reaches the
				// template unconverted.
				if(colorParam.equals(" "))
					contextMap.put("color", " ");
				else
					contextMap.put("color", color);
			}
			contextMap.put("outline", outline);
			contextMap.put("horizontalItems", horizontalItems);
			contextMap.put("horizontalNavMenu", horizontalNavMenu);
			contextMap.put("spaceKey", spaceKey);
			contextMap.put("body", body);
			contextMap.put("pageId", context.getPageContext().getEntity().getId());

			return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	  }

	@Override
	public Macro.BodyType getBodyType() {
		return Macro.BodyType.RICH_TEXT;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}
}
