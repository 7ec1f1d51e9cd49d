/* Part of the host stand-in (stubs/): the request that the current thread serves (set by the runner's module commands). */
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

public final class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private ServletContextThreadLocal() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
