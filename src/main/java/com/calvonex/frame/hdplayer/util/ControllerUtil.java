package com.calvonex.frame.hdplayer.util;

import java.util.Locale;

public class ControllerUtil {

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative values count as 0.
     */
    public static String stringForTime(long ms) {
        long totalSeconds = Math.max(ms, 0) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
