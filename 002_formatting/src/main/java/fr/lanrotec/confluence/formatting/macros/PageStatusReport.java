/*
 * Renders the page status report template. The context holds the base URL, the space key, a date
 * formatter, an empty page list and the ConfigurationService object itself, so the template can
 * call the service while it renders. No pages are collected in Java, and the macro takes no body.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Macro to display a report of page statuses
 * 
 */
public class PageStatusReport extends LicensedMacro {

    /**
     * Velocity template that lays out the report.
     */
    private final String LIST_TEMPLATE = "macros/pageStatusReport.vm";

    @ConfluenceImport
    private SettingsManager settingsManager;
    
    @ConfluenceImport
    private PageManager pageManager;

    /**
     * Handed whole to the template under "configurationService", not queried here.
     */
    private ConfigurationService configurationService;

    private I18nResolver i18nResolver;

    /*
     *  Use the constructor based Spring wiring
     */
    public PageStatusReport(@ComponentImport PluginLicenseManager licenseManager,
            SettingsManager settingsManager,
            PageManager pageManager,
            ConfigurationService configurationService,
            I18nResolver i18nResolver,
            @ComponentImport TemplateRenderer templateRenderer) {
        super(licenseManager, i18nResolver, templateRenderer);
        this.settingsManager = settingsManager;
        this.pageManager = pageManager;
        this.configurationService = configurationService;
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context)
    throws MacroExecutionException {
        // Default Velocity context, filled with the report values below.
        Map<String,Object> contextMap = MacroUtils.defaultVelocityContext();        
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        String spaceKey = context.getSpaceKey();
        // Created empty and put into the context as "pages"; this method adds nothing to it.
        List<Page> pageList = new ArrayList<Page>();

        // Formatter handed to the template; it uses the same pattern as PageStatus's fallback
        // date, so dates look alike in both macros.
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");  

        contextMap.put("baseUrl",baseUrl);
        contextMap.put("spaceKey",spaceKey);
        contextMap.put("dateFormat",dateFormat);
        contextMap.put("pages",pageList);
        contextMap.put("configurationService",configurationService);

        // Renders the report with the context above; the body and parameters are not read.
        return VelocityUtils.getRenderedTemplate(LIST_TEMPLATE, contextMap);
    }

	@SuppressWarnings("rawtypes")
	@Override
    public BodyType getBodyType() {
        return null;
    }

	@SuppressWarnings("rawtypes")
	@Override
    public OutputType getOutputType() {
        return null;
    }
}
