package com.GalviTia.Jim;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates of feed items, written as RFC 822 dates such as
 * "Mon, 01 Dec 2025 12:00:00 GMT" or "01 Dec 2025 12:00:00 +0100".
 */
public final class DateParser {
    /**
     * With and without the optional day of the week. The zone letter z also reads numeric zones.
     */
    private static final String[] PATTERNS = {"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z"};

    private DateParser() {
    }

    /**
     * @return The date, or null when the text is in neither form.
     */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            try {
                // Day and month names in feeds are English whatever the device's language.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // Try the next form
            }
        }

        return null;
    }
}
