// Stands in for JiaoZiVideoPlayer's JZUtils (the app's fork of cn.jzvd 6.1, whose API the served
// artifact does not match): time formatting for video lengths.
package com.priviria.lib.jzvd;

import java.util.Locale;

public class JZUtils {

    /** "mm:ss", or "h:mm:ss" from one hour on; "00:00" for no time or a day and more. */
    public static String stringForTime(int timeMs) {
        if (timeMs <= 0 || timeMs >= 24 * 60 * 60 * 1000) {
            return "00:00";
        }
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
