/*
 * Stands in for the media utilities of the media picker library (not on Maven Central): the
 * duration of a media file, read with MediaMetadataRetriever.
 */
package com.priviria.lib.mediapicker.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;

public class MediaUtils {

    /** Duration of the file at path in milliseconds, 0 when it can't be read. */
    public static long getDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0L : Long.parseLong(duration);
        } catch (Exception e) {
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
