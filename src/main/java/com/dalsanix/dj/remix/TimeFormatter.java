package com.dalsanix.dj.remix;

import java.util.Locale;

/**
 * Formats a play position: "m:ss" below an hour (61000 gives "1:01"), "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        if (milliseconds <= 0) {
            return "0:00";
        }
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
