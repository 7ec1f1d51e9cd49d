/* Part of the host stand-in (stubs/): the containers of a migration, page by page: next() moves to the next page. */
package com.atlassian.migration.app;

import java.util.List;

public class PaginatedContainers {
    private final List<ContainerV1> containers;
    private final int pageSize;
    private int start = -1;

    public PaginatedContainers(List<ContainerV1> containers, int pageSize) {
        this.containers = containers;
        this.pageSize = Math.max(pageSize, 1);
    }

    public boolean next() {
        start = start < 0 ? 0 : start + pageSize;
        return start < containers.size();
    }

    public List<ContainerV1> getContainers() {
        return containers.subList(start, Math.min(start + pageSize, containers.size()));
    }
}
