/* Part of the host stand-in (stubs/): the host's login page, which sends the user back to a given address. */
package com.atlassian.sal.api.auth;

import standin.Host;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginUriProvider {
    public URI getLoginUri(URI returnUri) {
        return URI.create(Host.properties().getProperty("baseUrl") + "/login.action?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
