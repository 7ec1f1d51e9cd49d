/* Part of the host stand-in (stubs/): the kinds of container a migration moves. */
package com.atlassian.migration.app;

public enum ContainerType {
    ConfluenceSpace
}
