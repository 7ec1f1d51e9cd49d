/* Part of the host stand-in (stubs/): the host's settings, from host.properties. */
package com.atlassian.confluence.setup.settings;

import standin.Host;

public class SettingsManager {
    public Settings getGlobalSettings() {
        return new Settings(Host.properties().getProperty("baseUrl"));
    }
}
