/* Part of the host stand-in (stubs/): the migration a listener takes part in. */
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {
    private final String migrationId;

    public MigrationDetailsV1(String migrationId) {
        this.migrationId = migrationId;
    }

    @Override
    public String toString() {
        return "migration " + migrationId;
    }
}
