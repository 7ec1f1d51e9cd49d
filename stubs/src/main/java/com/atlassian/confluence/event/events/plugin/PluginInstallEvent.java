/* Part of the host stand-in (stubs/): a plug-in was installed. */
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class PluginInstallEvent extends ConfluenceEvent {
    private final String pluginKey;

    public PluginInstallEvent(Object source, String pluginKey) {
        super(source);
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
