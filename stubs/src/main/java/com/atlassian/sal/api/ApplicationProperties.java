/* Part of the host stand-in (stubs/): the host's base URL. */
package com.atlassian.sal.api;

import standin.Host;

public class ApplicationProperties {
    public String getBaseUrl() {
        return Host.properties().getProperty("baseUrl");
    }
}
