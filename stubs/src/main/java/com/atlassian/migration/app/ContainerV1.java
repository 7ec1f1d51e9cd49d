/* Part of the host stand-in (stubs/): one container of a migration. */
package com.atlassian.migration.app;

public abstract class ContainerV1 {
}
