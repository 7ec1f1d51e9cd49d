/* Part of the host stand-in (stubs/): a user's display preferences (time zone). */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;

import java.util.TimeZone;

public class ConfluenceUserPreferences {
    private final ConfluenceUser user;

    public ConfluenceUserPreferences(ConfluenceUser user) {
        this.user = user;
    }

    public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        // Ignores formatSettingsManager and the user's time zone, unlike Confluence.
        return new DateFormatter(TimeZone.getDefault(), localeManager.getLocale(user));
    }
}
