/* Part of the host stand-in (stubs/): formats dates in a user's time zone and language. */
package com.atlassian.confluence.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    private final TimeZone timeZone;
    private final Locale locale;

    public DateFormatter(TimeZone timeZone, Locale locale) {
        this.timeZone = timeZone;
        this.locale = locale;
    }

    public String formatGivenString(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
