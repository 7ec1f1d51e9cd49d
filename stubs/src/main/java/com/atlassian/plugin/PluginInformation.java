/* Part of the host stand-in (stubs/): a plug-in's plugin-info: version, vendor and the param entries. */
package com.atlassian.plugin;

import java.util.Map;

public class PluginInformation {
    private final String version;
    private final String vendorName;
    private final Map<String, String> parameters;

    public PluginInformation(String version, String vendorName, Map<String, String> parameters) {
        this.version = version;
        this.vendorName = vendorName;
        this.parameters = parameters;
    }

    public String getVersion() {
        return version;
    }

    public String getVendorName() {
        return vendorName;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
