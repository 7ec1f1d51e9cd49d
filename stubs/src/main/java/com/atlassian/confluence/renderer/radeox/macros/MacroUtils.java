/* Part of the host stand-in (stubs/): the Velocity context every macro view starts from. */
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.core.filters.ServletContextThreadLocal;

import standin.Host;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** A new map holding the host's entries: "i18n" (I18NBean), "baseUrl", and "req" when a request is running. */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("i18n", Host.current().service(I18NBean.class));
        context.put("baseUrl", Host.properties().getProperty("baseUrl"));
        if (ServletContextThreadLocal.getRequest() != null) {
            context.put("req", ServletContextThreadLocal.getRequest());
        }
        return context;
    }
}
