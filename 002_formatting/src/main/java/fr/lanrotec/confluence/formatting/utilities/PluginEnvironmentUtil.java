/*
 * Finds the running PluginAccessor through this class's OSGi bundle context, then reads the
 * "env.mode" parameter from this plugin's information. LicensedMacro compares the result with
 * ENVIRONMENT_DEV_MODE.
 */
package fr.lanrotec.confluence.formatting.utilities;

import com.atlassian.plugin.PluginAccessor;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginEnvironmentUtil {

    private static final Logger log = LoggerFactory.getLogger(PluginEnvironmentUtil.class);
    private static final String PLUGIN_KEY = "fr.lanrotec.confluence.plugins.formatting.macros";
    public static final String ENVIRONMENT_DEV_MODE = "dev";

    /**
     * Every failure path logs and returns null, so callers must treat null as "mode unknown".
     */
    public static String getEnvironmentMode() {
        try {
            // If the class was not loaded from a bundle, getBundle's result is dereferenced here.
            // The resulting exception is caught below.
            BundleContext bundleContext = FrameworkUtil.getBundle(PluginEnvironmentUtil.class).getBundleContext();
            if (bundleContext == null) {
                log.error("BundleContext not available");
                return null;
            }

            ServiceReference<PluginAccessor> serviceReference = bundleContext.getServiceReference(PluginAccessor.class);
            if (serviceReference == null) {
                log.error("PluginAccessor service reference not available");
                return null;
            }

            PluginAccessor pluginAccessor = bundleContext.getService(serviceReference);
            if (pluginAccessor == null) {
                log.error("PluginAccessor service not available");
                return null;
            }

            // A parameter absent from the plugin information yields null. Exceptions anywhere in
            // this chain are caught below and also yield null.
            return (String) pluginAccessor.getPlugin(PLUGIN_KEY)
                    .getPluginInformation()
                    .getParameters().get("env.mode");
        } catch (Exception e) {
            log.error("Error retrieving environment mode", e);
            return null;
        }
    }
}
