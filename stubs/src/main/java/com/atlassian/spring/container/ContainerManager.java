/* Part of the host stand-in (stubs/): the host's components by bean name (pageManager, spaceManager, ...), from the running host. */
package com.atlassian.spring.container;

import standin.Host;

public class ContainerManager {
    private static final ContainerManager INSTANCE = new ContainerManager();

    public static ContainerManager getInstance() {
        return INSTANCE;
    }

    public static Object getComponent(String name) {
        return Host.current().service(name);
    }
}
