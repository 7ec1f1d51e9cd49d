/*
 * Decides whether a Confluence web item tied to this condition is shown, using the plugin's
 * environment mode and its stored license. In development mode the item is always shown. Otherwise
 * it appears only when a license is stored and that license reports no error.
 */
package fr.lanrotec.confluence.plugins.discussion.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import fr.lanrotec.confluence.plugins.discussion.utils.PluginEnvironmentUtil;

public class BlueprintCondition extends BaseConfluenceCondition {

    private final ThirdPartyPluginLicenseStorageManager licenseManager;

    public BlueprintCondition(ThirdPartyPluginLicenseStorageManager licenseManager) {

        this.licenseManager = licenseManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        try {
            String envMode = PluginEnvironmentUtil.getEnvironmentMode();
            // This check comes before any license call, so development mode shows the item even
            // when license storage is unavailable.
            if ("dev".equals(envMode)) {
                return true;
            }

            // With no stored license the item is hidden before the license is read a second time
            // below.
            if (!licenseManager.getLicense().isDefined()) {
                return false;
            }
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            if (!pluginLicense.getError().isDefined()) {
                return true;
            } else {
                return false;
            }
        } catch (PluginLicenseStoragePluginUnresolvedException e) {
            return false;
        }
    }
}
