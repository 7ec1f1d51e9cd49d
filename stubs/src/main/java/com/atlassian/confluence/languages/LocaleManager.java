/* Part of the host stand-in (stubs/): the language of each user; every user here reads English. */
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public class LocaleManager {
    public Locale getLocale(User user) {
        return Locale.ENGLISH;
    }
}
