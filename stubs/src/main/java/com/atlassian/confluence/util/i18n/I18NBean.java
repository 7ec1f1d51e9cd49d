/* Part of the host stand-in (stubs/): the host's texts, read from the merged i18n files of the host and the plug-ins. */
package com.atlassian.confluence.util.i18n;

import standin.I18n;

public class I18NBean {
    public String getText(String key) {
        return I18n.text(key);
    }

    public String getText(String key, Object[] args) {
        return I18n.text(key, args);
    }
}
