/* Part of the host stand-in (stubs/): base of the space screens' actions; "key" is the space key of the request. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.SpaceManager;

public class AbstractSpaceAction extends ConfluenceActionSupport {
    protected SpaceManager spaceManager;
    protected AccessModeService accessModeService;
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String getSpaceKey() {
        return key;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setAccessModeService(AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }
}
