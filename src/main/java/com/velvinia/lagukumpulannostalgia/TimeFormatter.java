/*
 * Formats millisecond durations as clock text; Locale.US keeps the digits ASCII whatever the
 * device language.
 */
package com.velvinia.lagukumpulannostalgia;

import java.util.Locale;

public class TimeFormatter {
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Example: 3725000 ms is 3725 s, which gives 1 hour and 2 minutes, shown as "1:02:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
