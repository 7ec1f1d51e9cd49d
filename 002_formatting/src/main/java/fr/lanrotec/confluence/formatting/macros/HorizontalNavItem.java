/*
 * Renders one tab of a horizontal navigation bar through horizontalNavItem.vm, giving it a name,
 * an icon, an anchor and the rich-text body. When no anchor parameter is set and the content is a
 * page, an anchor parameter is written into every horizontal-nav-item macro on that page with the
 * same name. That anchor is derived from the name's hash code. The anchor the template receives is
 * always the given one or that same hash-derived value.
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

public class HorizontalNavItem extends LicensedMacro {

	private final String TEMPLATE = "macros/horizontalNavItem.vm";


	@ComponentImport
    private PageManager pageManager;
	
	private DefaultConversionContext conversionContext;
	private XhtmlContent xhtmlUtils;
	
	private I18nResolver i18nResolver;
	
	public HorizontalNavItem(@ComponentImport final PluginLicenseManager licenseManager,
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
			String icon = "fip-icon-block";
			
			Map contextMap = MacroUtils.defaultVelocityContext();

			String spaceKey = context.getSpaceKey();
		  Page page = pageManager.getPage(context.getSpaceKey(),context.getPageContext().getPageTitle());		  
		  
		  // Defaults when a parameter is absent: the name is "HorizontalNavItem", the icon
		  // "fip-icon-block" and the anchor null.
		  String navItemName = "HorizontalNavItem";
		  String anchor = null;
		  if(parameters.containsKey("name")){
			  navItemName = parameters.get("name");
		  }
		  if(parameters.containsKey("icon")){
			  icon = parameters.get("icon");
		  }
		  if(parameters.containsKey("anchor")){
			  anchor = parameters.get("anchor");
		  }
		  
		  
		  // Copied to a final local so the anonymous updater below can read it.
		  final String nameParam = navItemName;		 
		  
			// Only an item with no anchor parameter on a real page triggers the rewrite. Content
			// that is not a page, or an item that already has an anchor, skips it.
			if (page != null && anchor == null){
				conversionContext = new DefaultConversionContext(page.toPageContext());
				try {
					page.setBodyAsString((xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(),conversionContext, new MacroDefinitionUpdater() {
					    public MacroDefinition update(MacroDefinition macroDefinition){
					    	String macroName = macroDefinition.getName();
					    	String macroTitle = macroDefinition.getParameter("name");
					        if(macroName.equals("horizontal-nav-item") && nameParam.equals(macroTitle)){
					        	// The anchor is the absolute hashCode of the name as decimal text,
					        	// so equal names on one page get the same anchor. For example,
					        	// "a".hashCode() is 97, which gives "97".
					        	String anchorVal = Math.abs(macroTitle.hashCode()) + "";
					        	macroDefinition.setTypedParameter("anchor", anchorVal);
								contextMap.put("anchor", anchorVal);
							}
					        return macroDefinition;		       
					    }
					})));
				} catch (XhtmlException e) {
					e.printStackTrace();
				}				
			}else{				
				contextMap.put("anchor", anchor);				
			}			

		  // This last put decides the template's anchor and replaces whatever the branches above
		  // stored. It uses the same formula as the updater, so the rendered anchor agrees with
		  // the rewritten parameter.
		  contextMap.put("anchor", anchor == null ? Math.abs(navItemName.hashCode())+"":anchor);
		  contextMap.put("navItemName", navItemName);
		  contextMap.put("icon", icon);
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
