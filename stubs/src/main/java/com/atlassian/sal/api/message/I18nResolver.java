/* Part of the host stand-in (stubs/): the plug-ins' texts, read from the merged i18n files. */
package com.atlassian.sal.api.message;

import standin.I18n;

public class I18nResolver {
    public String getText(String key) {
        return I18n.text(key);
    }
}
