/* Part of the host stand-in (stubs/): one installed plug-in, its plugin-info and whether it is enabled. */
package com.atlassian.plugin;

public class Plugin {
    private final String key;
    private final PluginInformation pluginInformation;
    private volatile boolean enabled = true;

    public Plugin(String key, PluginInformation pluginInformation) {
        this.key = key;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void disable() {
        enabled = false;
    }
}
