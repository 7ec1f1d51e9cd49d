/* Part of the host stand-in (stubs/): declared by the plug-ins, never called. */
package com.atlassian.confluence.security.delegate;

public class PagePermissionsDelegate {
}
