/*
 * Renders a step progress bar. It splits the comma-separated "steps" parameter into labels, gives
 * each label an equal integer share of 100 as width, and passes the current step number, a
 * background flag and the space key to a Velocity template. It keeps no state between renders.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.util.Map;

/**
 * the ProgressBar macro for confluence.
 */
public class ProgressBar extends LicensedMacro {
    /**
     * Velocity template rendered with the context map built below.
     */
    private final String TEMPLATE = "macros/progressBar.vm";
    private I18nResolver i18nResolver;

    /**
     * All three dependencies go to LicensedMacro.
     */
    public ProgressBar(final @ComponentImport PluginLicenseManager licenseManager,
                       final I18nResolver i18nResolver,
                       final @ComponentImport TemplateRenderer templateRenderer) {
        super(licenseManager, i18nResolver, templateRenderer);
    }

    @Override
    public String executeWithLicense(final Map<String, String> parameters, final String body, ConversionContext context)
            throws MacroExecutionException {
        final Map contextMap = MacroUtils.defaultVelocityContext();
        final String spaceKey = context.getSpaceKey();

        String steps = "";

        if (parameters.containsKey("steps")) {
            steps = parameters.get("steps");
        }

        // Example: "Plan,Build,Test" gives three entries; a missing "steps" gives one empty entry.
        final String[] stepsArrays = steps.split("\\,");
        String currentStep = "0";

        if (parameters.containsKey("currentStep")) {
            currentStep = parameters.get("currentStep");
        }

        // "current-step" wins over "currentStep"; with neither, no step is current.
        if (parameters.containsKey("current-step")) {
            currentStep = parameters.get("current-step");
        }

        String background;

        if (parameters.containsKey("background")) {
            background = parameters.get("background");
        } else {
            // Passed to the template as the string "false", not as a boolean.
            background = "false";
        }

        // Integer division: three steps give 33 and seven give 14, so the widths can add up to
        // less than 100. A value made only of commas, such as ",", splits into no entries and the
        // division throws ArithmeticException.
        contextMap.put("width", 100 / stepsArrays.length);
        contextMap.put("stepsArrays", stepsArrays);
        contextMap.put("background", background);
        // The step string is parsed here, so a non-numeric value such as "two" throws
        // NumberFormatException; "2" becomes 2.
        contextMap.put("currentStep", new Integer(currentStep));
        // adding in context map the space key
        contextMap.put("spaceKey", spaceKey);

        return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
    }

    public BodyType getBodyType() {
        // The macro takes no body; only the parameters shape the output.
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
