/* Part of the host stand-in (stubs/): the quick links pinned in each space's sidebar. */
package com.atlassian.confluence.plugins.ia.service;

import com.atlassian.confluence.rpc.NotPermittedException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SidebarLinkService {
    private final Set<String> quickLinks = ConcurrentHashMap.newKeySet();

    public boolean hasQuickLink(String spaceKey, long contentId) throws NotPermittedException {
        return quickLinks.contains(spaceKey + ":" + contentId);
    }

    /** Pins a page in the space's sidebar (the blueprint index pages). */
    public void addQuickLink(String spaceKey, long contentId) {
        quickLinks.add(spaceKey + ":" + contentId);
    }
}
