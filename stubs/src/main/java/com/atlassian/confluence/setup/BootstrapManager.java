/* Part of the host stand-in (stubs/): the host's start-up settings: its build number (host.properties) and its database dialect. */
package com.atlassian.confluence.setup;

import standin.Host;

public class BootstrapManager {
    /** The dialect of the host's database (HSQLDB here). */
    public static final String DIALECT = "org.hibernate.dialect.HSQLDialect";

    public String getBuildNumber() {
        return Host.properties().getProperty("build.number");
    }

    public String getString(String key) {
        return "hibernate.dialect".equals(key) ? DIALECT : Host.properties().getProperty(key);
    }
}
