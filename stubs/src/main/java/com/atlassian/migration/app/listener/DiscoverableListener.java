/* Part of the host stand-in (stubs/): a plug-in's cloud-migration listener, found by the host among the plug-in's components. */
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;

import java.util.Set;

public interface DiscoverableListener {
    void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails);

    String getCloudAppKey();

    /** The server plug-in's key; by default the cloud app's. */
    default String getServerAppKey() {
        return getCloudAppKey();
    }

    Set<AccessScope> getDataAccessScopes();
}
