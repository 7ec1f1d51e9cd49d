/* Part of the host stand-in (stubs/): a space moved by a migration. */
package com.atlassian.migration.app;

public class ConfluenceSpaceContainerV1 extends ContainerV1 {
    private final String key;

    public ConfluenceSpaceContainerV1(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
