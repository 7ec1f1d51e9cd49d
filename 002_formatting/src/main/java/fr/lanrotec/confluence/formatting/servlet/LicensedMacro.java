/*
 * Decides per macro call whether to run the concrete macro or show a license message instead.
 * Subclasses put their real output in executeWithLicense. execute calls it only when
 * PluginEnvironmentUtil reports the "dev" mode, or when a license is present and carries no error.
 * Otherwise it fills the Velocity template macros/license-error.vm with a localized title and
 * text. Which message it uses depends on whether the license is missing, is an expired evaluation,
 * or has some other error. The three services come in once through the constructor and are shared
 * by every call.
 */
package fr.lanrotec.confluence.formatting.servlet;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import fr.lanrotec.confluence.formatting.utilities.PluginEnvironmentUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class LicensedMacro implements Macro
{
    private static final Logger log = LoggerFactory.getLogger(LicensedMacro.class);
    private static final String PRODUCT_NAME = "Content Formatting Toolkit for Confluence";

    private final PluginLicenseManager licenseManager;
    private final I18nResolver i18nResolver;
    private final TemplateRenderer templateRenderer;

    @Autowired
    public LicensedMacro(@ComponentImport PluginLicenseManager licenseManager,
                         @ComponentImport I18nResolver i18nResolver,
                         @ComponentImport TemplateRenderer templateRenderer)
    {
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;
        this.templateRenderer = templateRenderer;
    }

    /**
     * The checks run in a fixed order: renderer availability, then dev mode, then the license. So
     * dev mode skips the license lookup entirely.
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException
    {
        // Without a renderer not even the error template can be produced, so the macro logs and
        // contributes empty output.
        if (templateRenderer == null)
        {
            log.error("TemplateRenderer service not available");
            return "";
        }

        // This may be null when the mode cannot be read. Calling equals on the constant then
        // yields false, so a null falls through to the license check instead of throwing.
        String envMode = PluginEnvironmentUtil.getEnvironmentMode();

        if (PluginEnvironmentUtil.ENVIRONMENT_DEV_MODE.equals(envMode))
        {
            return executeWithLicense(parameters, body, context);
        }

        // getLicense returns an option-like value. It is queried again on the next line rather
        // than being stored.
        if (licenseManager.getLicense().isDefined())
        {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            if (pluginLicense.getError().isDefined())
            {
                // Errors are compared by enum name. Only an expired evaluation license gets the
                // purchase prompt. An expired paid license falls through to the generic error
                // branch below.
                if (pluginLicense.getError().get().name().equals(LicenseError.EXPIRED.name()) && pluginLicense.isEvaluation())
                {
                    return renderLicenseError(templateRenderer,
                            i18nResolver.getText("fr.lanrotec.confluence.plugins.license.evaluation.expired"),
                            i18nResolver.getText("fr.lanrotec.confluence.plugins.license.purchase"));
                }

                // The detail key is built from the error name. For example, EXPIRED on a
                // non-evaluation license looks up
                // "fr.lanrotec.confluence.plugins.license.error.EXPIRED".
                return renderLicenseError(templateRenderer,
                        i18nResolver.getText("fr.lanrotec.confluence.plugins.license.error"),
                        i18nResolver.getText("fr.lanrotec.confluence.plugins.license.error." + pluginLicense.getError().get().name())
                );
            }

            // valid license is present for this plugin
            return executeWithLicense(parameters, body, context);
        }

        // Reached when no license is installed at all.
        return renderLicenseError(templateRenderer,
                i18nResolver.getText("fr.lanrotec.confluence.plugins.license.missing"),
                i18nResolver.getText("fr.lanrotec.confluence.plugins.license.purchase"));

    }

    /**
     * Hook for the concrete macro's output. It runs only after execute has passed the mode or
     * license checks.
     */
    public abstract String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    private String renderLicenseError(TemplateRenderer renderer, String title, String text)
    {
        return renderLicenseError(renderer, title, text, null);
    }

    /**
     * Every caller in this class reaches this through the three-argument overload, so link is null
     * here.
     */
    private String renderLicenseError(TemplateRenderer renderer, String title, String text, URI link)
    {
        // The template gets Confluence's default Velocity context plus the three message entries.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();

        contextMap.put("title", title);
        contextMap.put("text", text);
        contextMap.put("link", link);

        StringWriter stringWriter = new StringWriter();

        try
        {
            renderer.render("macros/license-error.vm", contextMap, stringWriter);
        }
        catch (RenderingException | IOException e)
        {
            // A rendering failure is logged, not rethrown. The macro then returns whatever was
            // written before the failure, possibly an empty string.
            log.error("Error while rendering the license error macro", e);
        }

        return stringWriter.toString();
    }
}
