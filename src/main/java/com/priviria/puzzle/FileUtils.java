/*
 * Renders a PuzzleView into a bitmap and writes a downscaled copy to a path, reporting the outcome
 * through a Callback. savePuzzle drives the whole flow: createBitmap captures the view, the
 * capture is scaled and saved, success is judged by the file existing afterwards, and the
 * full-size capture is recycled in every case.
 */
package com.priviria.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.priviria.lib.bitmap.BitmapResizerFactory;
import com.priviria.lib.bitmap.BitmapUtils;
import com.priviria.lib.puzzle.PuzzleView;

import java.io.File;

public class FileUtils {
    public static Bitmap createBitmap(PuzzleView puzzleView) {
        puzzleView.clearHandling();
        puzzleView.invalidate();
        // Throws if the view has not been laid out yet, because width or height would be zero;
        // savePuzzle turns that into onFailed.
        Bitmap mBitmap = Bitmap.createBitmap(puzzleView.getWidth(), puzzleView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        puzzleView.draw(canvas);
        return mBitmap;
    }

    public static void savePuzzle(final PuzzleView puzzleView, final String savePath,
                                  final int degree, Callback callback) {
        Bitmap mBitmap = null;
        try {
            mBitmap = createBitmap(puzzleView);
            Bitmap bmp = BitmapResizerFactory.scaleDownBitmap(
                    mBitmap, 1600, 1600,
                    Bitmap.Config.RGB_565, false, false);

            if (bmp != null) {
                BitmapUtils.saveBitmap(bmp, savePath);
            }

            // Success depends only on the file being present: if nothing throws but no file
            // exists, neither callback runs.
            if (new File(savePath).exists()) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed();
            }
        } finally {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
        }
    }
}
