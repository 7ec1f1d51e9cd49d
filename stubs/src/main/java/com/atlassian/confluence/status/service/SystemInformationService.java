/* Part of the host stand-in (stubs/): what the host tells of itself, from host.properties (its version). */
package com.atlassian.confluence.status.service;

import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import standin.Host;

import java.util.Properties;

public class SystemInformationService {
    public ConfluenceInfo getConfluenceInfo() {
        Properties properties = Host.properties();
        return new ConfluenceInfo(properties.getProperty("version", "8.5.0"));
    }
}
