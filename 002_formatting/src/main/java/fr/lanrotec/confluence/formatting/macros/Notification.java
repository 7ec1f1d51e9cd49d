/*
 * Renders an inline notification that has no body. Text, position, type and duration come from the
 * parameters, with the defaults "top right", "success" and "5" where a parameter is absent. Only
 * these four values are added to the default Velocity context before the notification template
 * renders it. The base URL and space key are read on each call but are not placed in the context.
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
 * Macro to display a Notification Zone
 * 
 */
public class Notification extends LicensedMacro {
	/**
	 * Velocity template that renders the notification from the four context values.
	 */
	@SuppressWarnings("unused")
	private final String TEMPLATE = "macros/sfa/notification.vm";
	@ConfluenceImport
	private SettingsManager settingsManager;

	String duration;
	String type;
	String position;
	String text;
	String baseUrl;
	String spaceKey;
	private I18nResolver i18nResolver;

	/*
	 *  Use the constructor based Spring wiring
	 */
	public Notification(@ComponentImport PluginLicenseManager licenseManager,
			SettingsManager settingsManager,
			I18nResolver i18nResolver,
			@ComponentImport TemplateRenderer templateRenderer) {
		super(licenseManager, i18nResolver, templateRenderer);
		this.settingsManager = settingsManager;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context)
	throws MacroExecutionException {
		Map contextMap = MacroUtils.defaultVelocityContext();  
		baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		spaceKey = context.getSpaceKey();

		// Text has no default; when the parameter is absent, the field keeps whatever it held
		// before.
		if (parameters.containsKey("text")){
			text = parameters.get("text");
		}
		// get position
		if (parameters.containsKey("position")){
			position = parameters.get("position");
		}else {
			// Default placement, given as a single string of two words.
			position = "top right";
		}
		// get type
		if (parameters.containsKey("type")){
			type = parameters.get("type");
		}else {
			// Default type when none is given.
			type = "success";
		}
		// get duration
		if (parameters.containsKey("duration")){
			duration = parameters.get("duration");
		}else {
			// Duration is kept as a string and passed to the template without being parsed.
			duration = "5";
		}

		contextMap.put("text", text);
		contextMap.put("position", position);
		contextMap.put("type", type);
		contextMap.put("duration", duration);
		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	}

	@Override
	public BodyType getBodyType() {
		// No body and inline output: the macro's content comes only from its parameters.
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}


}
