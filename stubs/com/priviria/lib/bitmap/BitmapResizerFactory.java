// Stand-in for the app's bundled bitmap helper library (com.priviria.lib.bitmap, not served):
// written from its callers; scales a bitmap, or an image Uri, down into a box.
package com.priviria.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

public class BitmapResizerFactory {

    /**
     * Fits the bitmap into maxWidth x maxHeight keeping its aspect ratio. upScale also enlarges a
     * smaller bitmap; crop fills the box and cuts the rest from the middle. null on failure.
     */
    public static Bitmap scaleDownBitmap(Bitmap src, int maxWidth, int maxHeight, Bitmap.Config config,
                                         boolean upScale, boolean crop) {
        if (src == null) return null;
        try {
            int w = src.getWidth(), h = src.getHeight();
            float ratio = crop ? Math.max((float) maxWidth / w, (float) maxHeight / h)
                    : Math.min((float) maxWidth / w, (float) maxHeight / h);
            if (ratio > 1f && !upScale) ratio = 1f;
            int nw = Math.max(1, Math.round(w * ratio)), nh = Math.max(1, Math.round(h * ratio));
            Bitmap scaled = Bitmap.createScaledBitmap(src, nw, nh, true);
            if (crop && (nw > maxWidth || nh > maxHeight)) {
                int cw = Math.min(nw, maxWidth), ch = Math.min(nh, maxHeight);
                scaled = Bitmap.createBitmap(scaled, (nw - cw) / 2, (nh - ch) / 2, cw, ch);
            }
            if (scaled.getConfig() != config) scaled = scaled.copy(config, false);
            return scaled;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    // the same for an image Uri, decoded with sub-sampling and turned as its EXIF says
    public static Bitmap scaleDownBitmap(Context context, Uri uri, int maxWidth, int maxHeight, Bitmap.Config config,
                                         boolean upScale, boolean crop) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            while (o.outWidth / (sample * 2) >= maxWidth && o.outHeight / (sample * 2) >= maxHeight) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            o2.inPreferredConfig = config;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, o2);
            }
            if (bitmap == null) return null;
            int degrees = 0;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in != null) degrees = BitmapUtils.degrees(new ExifInterface(in)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (Exception ignored) {
            }
            bitmap = BitmapUtils.GetRotatedBitmap(bitmap, degrees);
            return scaleDownBitmap(bitmap, maxWidth, maxHeight, config, upScale, crop);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
