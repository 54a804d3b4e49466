// Stand-in for the video player library, which cannot render video here; this renders nothing.
package org.videolan.vlc.util;

import java.util.Locale;

public class Strings {

    /**
     * "h:mm:ss" from one hour on, "mm:ss" below; a negative time gets a leading '-'.
     * Example: 3 725 000 gives "1:02:05", -65 000 gives "-01:05".
     */
    public static String millisToString(long millis) {
        boolean negative = millis < 0;
        long totalSeconds = Math.abs(millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        String time = hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
        return negative ? "-" + time : time;
    }
}
