/* Part of the host stand-in (stubs/): a stored plug-in licence (never stored in this host). */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isEvaluation();
}
