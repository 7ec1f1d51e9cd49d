/* Part of the host stand-in (stubs/): the licence a plug-in stores itself, and the host's licence screen. No licence is ever stored in this host. */
package com.atlassian.upm.license.storage.lib;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import standin.Host;

import java.net.URI;

public class ThirdPartyPluginLicenseStorageManager {
    public Option<PluginLicense> getLicense() throws PluginLicenseStoragePluginUnresolvedException {
        return Option.none();
    }

    public URI getPluginManagementUri() {
        return URI.create(Host.properties().getProperty("baseUrl") + "/plugins/servlet/upm");
    }
}
