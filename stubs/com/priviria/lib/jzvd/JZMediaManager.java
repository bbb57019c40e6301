// Stands in for JiaoZiVideoPlayer's JZMediaManager (the app's fork of cn.jzvd 6.1, whose API the
// served artifact does not match): which address is playing now.
package com.priviria.lib.jzvd;

public class JZMediaManager {

    /** The address of the video that plays or is paused now; null when none is. */
    public static String CURRENT_PLAYING_URL;
}
