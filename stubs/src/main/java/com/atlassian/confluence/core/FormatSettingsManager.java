/* Part of the host stand-in (stubs/): the host's date format settings; the plug-ins only pass it on to a date formatter. */
package com.atlassian.confluence.core;

public class FormatSettingsManager {
}
