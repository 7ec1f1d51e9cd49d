/* Part of the host stand-in (stubs/): a plug-in's plugin-info: its param entries. */
package com.atlassian.plugin;

import java.util.Map;

public class PluginInformation {
    private final Map<String, String> parameters;

    public PluginInformation(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
