/* Part of the host stand-in (stubs/): the migration's side for a listener: the spaces moved, the id mappings
 * (namespace -> server id -> cloud id) and the app data the listener uploads (kept for the host to print). */
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppCloudMigrationGateway {
    private final List<String> spaceKeys;
    private final Map<String, Map<String, String>> mappings;
    private final Map<String, ByteArrayOutputStream> appData = new LinkedHashMap<>();

    public AppCloudMigrationGateway(List<String> spaceKeys, Map<String, Map<String, String>> mappings) {
        this.spaceKeys = spaceKeys;
        this.mappings = mappings;
    }

    public PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize) {
        List<ContainerV1> containers = new ArrayList<>();
        spaceKeys.forEach(key -> containers.add(new ConfluenceSpaceContainerV1(key)));
        return new PaginatedContainers(containers, pageSize);
    }

    public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
        return new PaginatedMapping(mappings.getOrDefault(namespace, Collections.emptyMap()), pageSize);
    }

    /** The cloud ids of the given server ids that are mapped. */
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
        Map<String, String> found = new LinkedHashMap<>();
        Map<String, String> mapping = mappings.getOrDefault(namespace, Collections.emptyMap());
        ids.stream().filter(mapping::containsKey).forEach(id -> found.put(id, mapping.get(id)));
        return found;
    }

    public OutputStream createAppData(String transferId, String label) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        appData.put(label, out);
        return out;
    }

    /** What the listener uploaded: label -> bytes written. */
    public Map<String, ByteArrayOutputStream> appData() {
        return appData;
    }
}
