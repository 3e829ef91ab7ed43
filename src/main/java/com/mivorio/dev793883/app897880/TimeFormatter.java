package com.mivorio.dev793883.app897880;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Minutes and seconds, with hours in front from one hour on: 0 gives "0:00", 65000 gives
     * "1:05" and 3723000 gives "1:02:03".
     */
    static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;

        seconds %= 60;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
