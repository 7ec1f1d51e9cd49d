/* Part of the host stand-in (stubs/): base of the screens' actions; the host sets its services by name before execute(). */
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;

import standin.I18n;

import java.util.ArrayList;
import java.util.List;

public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";
    public static final String INPUT = "input";
    public static final String NONE = "none";

    protected PermissionManager permissionManager;
    private final List<String> actionErrors = new ArrayList<>();

    public String execute() throws Exception {
        return SUCCESS;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void addActionError(String error) {
        actionErrors.add(error);
    }

    public List<String> getActionErrors() {
        return actionErrors;
    }

    public static String getTextStatic(String key, Object[] args) {
        return I18n.text(key, args);
    }
}
