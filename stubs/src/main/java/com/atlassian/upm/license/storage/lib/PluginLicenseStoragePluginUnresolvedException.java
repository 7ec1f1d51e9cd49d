/* Part of the host stand-in (stubs/): the licence storage cannot be reached. */
package com.atlassian.upm.license.storage.lib;

public class PluginLicenseStoragePluginUnresolvedException extends Exception {
}
