/* Part of the host stand-in (stubs/): this host as an application, its base URL. */
package com.atlassian.applinks.host.spi;

import standin.Host;

import java.net.URI;

public class HostApplication {
    public URI getBaseUrl() {
        return URI.create(Host.properties().getProperty("baseUrl"));
    }
}
