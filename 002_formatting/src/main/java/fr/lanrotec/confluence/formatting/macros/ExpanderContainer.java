/*
 * Renders a rich-text container through ExpanderContainer.vm, passing the optional title and a CSS
 * theme class along with the body. The theme parameter is reduced to one of two classes, so the
 * template only ever sees a known value.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.util.Map;

public class ExpanderContainer extends LicensedMacro {
	
	private static final String MACRO_TEMPLATE = "macros/sfa/ExpanderContainer.vm";
	
	
	private I18nResolver i18nResolver;
	
	
	public ExpanderContainer(@ComponentImport final PluginLicenseManager licenseManager,
			I18nResolver i18nResolver,
			@ComponentImport TemplateRenderer templateRenderer) {

		super(licenseManager,i18nResolver,templateRenderer);
		
		
	}
	
	
	@Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
		
		Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
		
		// An empty string rather than null, so the template still gets a value when no title is
		// given.
		String macro_title = "";
		if(parameters.containsKey("macro_title")){
			macro_title = parameters.get("macro_title");
		}
		ctx.put("macro_title", macro_title);
		
		
		
		// The cropped class is the default, and it is kept when no theme parameter is present.
		String theme = "sp-cropped-theme";
		
		if(parameters.containsKey("paramboxTheme")){
			theme = parameters.get("paramboxTheme");
		}
		
		
		// Either the class name itself or the label "Cropped" means cropped. Every other value,
		// such as "Expanded" or a misspelt label, becomes sp-expanded-theme.
		if(!theme.equals("sp-cropped-theme")){
			if(theme.equals("Cropped")){
				theme = "sp-cropped-theme";
			}else{
				theme = "sp-expanded-theme";
				
			}
		}
		
		ctx.put("theme", theme);
		
		
		ctx.put("body", body);
		
		return VelocityUtils.getRenderedTemplate(MACRO_TEMPLATE, ctx);
	   
	}

	@Override
	public Macro.BodyType getBodyType() {
		
		return Macro.BodyType.RICH_TEXT;
	}

	@Override
	public Macro.OutputType getOutputType() {
		
		return Macro.OutputType.INLINE;
	}
}
