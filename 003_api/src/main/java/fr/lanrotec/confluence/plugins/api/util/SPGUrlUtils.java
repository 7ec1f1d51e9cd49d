package fr.lanrotec.confluence.plugins.api.util;

import com.atlassian.sal.api.auth.LoginUriProvider;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * URL helpers for the servlets.
 */
public class SPGUrlUtils {

    /**
     * Redirects to the login page, which sends the user back to the current URL (request URL and
     * query string) once logged in.
     *
     * @param loginUriProvider gives the login URI for a return address
     * @param request the current request
     * @param response the response that gets the redirect
     * @throws IOException if the redirect cannot be sent
     */
    public static void redirectToLogin(LoginUriProvider loginUriProvider, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        StringBuffer currentUrl = request.getRequestURL();
        if (request.getQueryString() != null) {
            currentUrl.append('?').append(request.getQueryString());
        }
        response.sendRedirect(loginUriProvider.getLoginUri(URI.create(currentUrl.toString())).toASCIIString());
    }
}
