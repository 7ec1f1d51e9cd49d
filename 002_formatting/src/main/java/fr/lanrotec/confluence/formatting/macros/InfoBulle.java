/*
 * Renders an inline tooltip-style element through infoBulle.vm from three parameters: a term, its
 * description and a background colour. The macro takes no body. The template receives the term and
 * description as given, or null when they are missing. The background defaults to "WhiteSmoke".
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoBulle extends LicensedMacro {

	private final String TEMPLATE = "macros/sfa/infoBulle.vm";


	@ComponentImport
    private SettingsManager settingsManager;
	
	private static final Logger log = LoggerFactory.getLogger(InfoBulle.class);
	
	private I18nResolver i18nResolver;

	public InfoBulle(@ComponentImport final PluginLicenseManager licenseManager,
            final SettingsManager settingsManager,
            I18nResolver i18nResolver,
            @ComponentImport TemplateRenderer templateRenderer) {

		super(licenseManager,i18nResolver,templateRenderer);
        this.settingsManager = settingsManager;
        
    }

	
	// Add the macro to confluence
	  @Override
	  public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context)
               throws MacroExecutionException {
	      
		  	// A new default Velocity context is built on every call, so no values carry over
		  	// between renders.
		  	Map contextMap = MacroUtils.defaultVelocityContext();
		  	String baseUrl,spaceKey;
		  	String term = null,description = null,background,text;
	    
		    baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		    spaceKey = context.getSpaceKey();
		    // The parameter keys are capitalised ("Term", "Description", "Background") and matched
		    // exactly as map keys, so a lowercase "term" would not be found.
		    if(parameters.containsKey("Term")){
		    	term = parameters.get("Term");
		    }
		    if(parameters.containsKey("Description")){
		    	description = parameters.get("Description");
		    }
		    if(parameters.containsKey("Background")){
		    	background = parameters.get("Background");
		    } else{
		    	background = "WhiteSmoke";
		    }
		    // A missing term or description is stored as null, while the background always has a
		    // value because of the default above.
		    contextMap.put("term", term);
		    contextMap.put("description", description);
		    contextMap.put("background", background);
		     	    	     
	    	 
	    	return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	
	  }

	@Override
	public Macro.BodyType getBodyType() {
		return Macro.BodyType.NONE;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
