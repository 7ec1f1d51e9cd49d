/* Part of the host stand-in (stubs/): one installed plug-in, its plugin-info and whether it is enabled. */
package com.atlassian.plugin;

public class Plugin {
    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;
    private volatile boolean enabled = true;

    public Plugin(String key, String name, PluginInformation pluginInformation) {
        this.key = key;
        this.name = name;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }
}
