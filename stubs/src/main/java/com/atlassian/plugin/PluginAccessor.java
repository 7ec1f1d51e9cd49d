/* Part of the host stand-in (stubs/): the plug-ins installed in this host run, by key, in install order. */
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginAccessor {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /** The installed plug-in of that key, or null. */
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    public Collection<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /** Installs a plug-in (the host's loader and the runner's install command). */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }
}
