/*
 * Base class for the plugin's macros that puts rendering behind a plugin license. execute resolves
 * the template renderer, the i18n messages and whether the current user is an administrator. It
 * then either delegates to the subclass's executeWithLicense or renders a license error from
 * macros/license-error.vm. Licensing is skipped entirely in "dev" environment mode. Subclasses
 * supply executeWithLicense plus the Macro body and output types.
 */
package fr.lanrotec.confluence.plugins.discussion.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import fr.lanrotec.confluence.plugins.api.service.SPGTemplateRendererTracker;
import fr.lanrotec.confluence.plugins.api.service.impl.SPGTemplateRendererTrackerImpl;
import fr.lanrotec.confluence.plugins.discussion.utils.PluginEnvironmentUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macro that is licensed.
 * 
 */
public abstract class LicensedMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(LicensedMacro.class);
    /**
     * Passed as the substitution argument to the license message lookups, e.g. the purchase text
     * is fetched with {"Discussion"}.
     */
    private static final String PRODUCT_NAME = "Discussion";

    private ThirdPartyPluginLicenseStorageManager licenseManager;
	/**
	 * Replaced with a new tracker on every execute call; only the renderer it yields is used
	 * afterwards.
	 */
	private SPGTemplateRendererTracker templateRendererTracker;

    public LicensedMacro(ThirdPartyPluginLicenseStorageManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public String execute(Map<String, String> parameters, String body, ConversionContext context)
            throws MacroExecutionException {
    	PermissionManager permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
        // Resolved before any license check; it only decides whether the plugin management link is
        // offered in the expired-evaluation and missing-license messages.
        boolean currentUserIsAdmin = permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get());
        
        templateRendererTracker = new SPGTemplateRendererTrackerImpl();
		TemplateRenderer renderer = templateRendererTracker.getTemplateRendererService();
		ContainerManager.getInstance();
		I18NBean i18NBean = (I18NBean) ContainerManager.getComponent("i18NBean");
		
		// This check runs before the dev-mode bypass, so without a renderer even dev or licensed
		// rendering yields an empty string instead of the subclass output.
		if (renderer == null) {
            log.error("TemplateRenderer service not available");
            return "";
        }
		
		// Only the exact value "dev" skips licensing; any other value, null included, goes through
		// the license checks.
		String envMode = PluginEnvironmentUtil.getEnvironmentMode();
        /*
         * Licence checking ...
         * Licence keys are not checked in "dev" mode.
         */
        if("dev".equals(envMode)){
        	return executeWithLicense(parameters, body, context);
        } else{
        	String[] arg = {PRODUCT_NAME};
	        try {
	            // Three outcomes: a stored license with no error runs the subclass, one with an
	            // error renders an error, and no license renders the missing-license message.
	            if (licenseManager.getLicense().isDefined()) {
	                PluginLicense pluginLicense = licenseManager.getLicense().get();
	                if (pluginLicense.getError().isDefined()) {
	                    // Only an expired evaluation license gets the purchase prompt and admin
	                    // link; any other error, an expired non-evaluation license included, falls
	                    // to the generic branch.
	                    if (pluginLicense.getError().get().name().equals(LicenseError.EXPIRED.name())
	                            && pluginLicense.isEvaluation()) {
	                        return renderLicenseError(renderer, i18NBean.getText("fr.lanrotec.confluence.plugins.license.evaluation.expired",arg),
	                        		i18NBean.getText("fr.lanrotec.confluence.plugins.license.purchase",arg),
	                                currentUserIsAdmin ? licenseManager.getPluginManagementUri() : null);
	                    } else {
	                        // The detail key is built from the error name, e.g. a non-evaluation
	                        // EXPIRED license looks up
	                        // fr.lanrotec.confluence.plugins.license.error.EXPIRED, so each
	                        // LicenseError name maps to its own bundle key.
	                        return renderLicenseError(renderer, i18NBean.getText("fr.lanrotec.confluence.plugins.license.error",arg), 
	                        		i18NBean.getText("fr.lanrotec.confluence.plugins.license.error."+pluginLicense.getError().get().name(),arg));
	                    }
	                } else {
	                    return executeWithLicense(parameters, body, context);
	                }
	            } else {
	                return renderLicenseError(renderer, i18NBean.getText("fr.lanrotec.confluence.plugins.license.missing",arg), 
	                		i18NBean.getText("fr.lanrotec.confluence.plugins.license.purchase",arg),
	                        currentUserIsAdmin ? licenseManager.getPluginManagementUri() : null);
	            }
	        } catch (PluginLicenseStoragePluginUnresolvedException e) {
	        	// Reached when the license storage plugin cannot be resolved; unlike the other
	        	// messages, the detail text is fetched without the product-name argument.
	        	return renderLicenseError(renderer, i18NBean.getText("fr.lanrotec.confluence.plugins.license.error",arg), 
	        			i18NBean.getText("fr.lanrotec.confluence.plugins.license.error.storage"));
	        }
        }
    }

    /**
     * Produces the macro's real output; execute calls it only in dev mode or when a license exists
     * without an error.
     */
    public abstract String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context)
            throws MacroExecutionException;

    /**
     * Overload for errors that offer no link.
     */
    private String renderLicenseError(TemplateRenderer renderer, String title, String text) {
        return renderLicenseError(renderer, title, text, null);
    }

    /**
     * link may be null, as it is for non-administrators and from the overload above; on a
     * rendering failure the error is only logged and whatever was written so far, possibly an
     * empty string, is returned.
     */
    private String renderLicenseError(TemplateRenderer renderer, String title, String text, URI link) {
        Map contextMap = MacroUtils.defaultVelocityContext();
        contextMap.put("title", title);
        contextMap.put("text", text);
        contextMap.put("link", link);
        StringWriter stringWriter = new StringWriter();
        try {
            renderer.render("macros/license-error.vm", contextMap, stringWriter);
        } catch (RenderingException e) {
            log.error("Error while rendering the license error macro");
        } catch (IOException e) {
            log.error("Error while rendering the license error macro");
        }
        return stringWriter.toString();
    }
}
