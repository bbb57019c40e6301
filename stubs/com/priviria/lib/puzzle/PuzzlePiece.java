// Stands in for PuzzleView (wuapnjie, com.xiaopo.flying.puzzle), a photo collage library that no registry serves.
package com.priviria.lib.puzzle;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

/**
 * One picture of the
 * collage with the path it came from and its turn / flip matrix (about the picture's centre; the
 * view fits the turned picture into its area).
 */
public class PuzzlePiece {

    private Drawable drawable;
    private final Matrix matrix;
    private String path;

    PuzzlePiece(Drawable drawable, Matrix matrix, String path) {
        this.drawable = drawable;
        this.matrix = new Matrix(matrix);
        this.path = path;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public String getPath() {
        return path;
    }

    void replace(Drawable drawable, String path) {
        this.drawable = drawable;
        this.path = path;
        matrix.reset();
    }
}
