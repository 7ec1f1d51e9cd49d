/*
 * Reads the "env.mode" parameter from this plugin's plugin information by way of the OSGi
 * PluginAccessor service. ENVIRONMENT_DEV_MODE gives callers the value "dev" to compare against.
 */
package fr.lanrotec.confluence.plugins.discussion.utils;

import com.atlassian.plugin.PluginAccessor;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginEnvironmentUtil {

  private static final Logger log = LoggerFactory.getLogger(PluginEnvironmentUtil.class);

  private static final String PLUGIN_KEY = "fr.lanrotec.confluence.plugins.discussion";

  public static final String ENVIRONMENT_DEV_MODE = "dev";

  /**
   * Walks from bundle to context, service reference, service, plugin and parameters. A missing
   * context, reference or service is logged and gives null. Any exception also gives null without
   * logging, including a NullPointerException when the class is not loaded from a bundle or the
   * plugin is not found.
   */
  public static String getEnvironmentMode() {
    try {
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
      PluginAccessor pluginAccessor = (PluginAccessor) bundleContext.getService(serviceReference);
      if (pluginAccessor == null) {
        log.error("PluginAccessor service not available");
        return null;
      }
      // The plugin key is written as a literal here and has the same value as PLUGIN_KEY.
      return (String) pluginAccessor.getPlugin("fr.lanrotec.confluence.plugins.discussion").getPluginInformation()
          .getParameters()
          .get("env.mode");
    } catch (Exception e) {
      return null;
    }
  }

}
