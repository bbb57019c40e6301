// Stands in for PuzzleView (wuapnjie, com.xiaopo.flying.puzzle), a photo collage library that no registry serves.
package com.priviria.lib.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage. Each
 * area of the layout shows one piece, its picture turned / flipped by the piece's matrix and
 * cropped to fill the area (centre crop). With lines on, white lines of the line size part the
 * areas and frame the collage. A tap selects the piece under it (the "handling" piece, drawn with
 * a coloured frame), which rotate, flip and replace act on.
 */
public class PuzzleView extends View {

    public interface OnPieceSelectedListener {
        void onPieceSelected(PuzzlePiece piece, int position);
    }

    private PuzzleLayout puzzleLayout;
    private PuzzlePiece[] pieces = new PuzzlePiece[0];
    private int handlingPosition = -1;
    private boolean needDrawLine;
    private int lineSize = 4;
    private boolean touchEnable = true;
    private OnPieceSelectedListener onPieceSelectedListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX, downY;

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A new layout starts without pieces.
     */
    public void setPuzzleLayout(PuzzleLayout puzzleLayout) {
        this.puzzleLayout = puzzleLayout;
        pieces = new PuzzlePiece[puzzleLayout.getAreaCount()];
        handlingPosition = -1;
        invalidate();
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public void setNeedDrawLine(boolean needDrawLine) {
        this.needDrawLine = needDrawLine;
        invalidate();
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
        invalidate();
    }

    public void setOnPieceSelectedListener(OnPieceSelectedListener listener) {
        this.onPieceSelectedListener = listener;
    }

    /**
     * Puts the picture into the area; the piece becomes the handling one when area is
     * handlingPosition.
     */
    public void addPieceIndex(int area, int handlingPosition, Bitmap bitmap, String path) {
        addPieceIndex(area, handlingPosition, new BitmapDrawable(getResources(), bitmap), new Matrix(), path);
    }

    public void addPieceIndex(int area, int handlingPosition, Drawable drawable, Matrix matrix, String path) {
        if (area < 0 || area >= pieces.length) return;
        pieces[area] = new PuzzlePiece(drawable, matrix, path);
        if (area == handlingPosition) this.handlingPosition = area;
        invalidate();
    }

    /**
     * The pieces in the order of their areas.
     */
    public List<PuzzlePiece> getPuzzlePieces() {
        List<PuzzlePiece> list = new ArrayList<>();
        for (PuzzlePiece piece : pieces) if (piece != null) list.add(piece);
        return list;
    }

    public int getHandlingPiecePosition() {
        return handlingPosition;
    }

    public void clearHandling() {
        handlingPosition = -1;
        invalidate();
    }

    private PuzzlePiece handlingPiece() {
        return handlingPosition >= 0 && handlingPosition < pieces.length ? pieces[handlingPosition] : null;
    }

    public void replace(Bitmap bitmap, String path) {
        PuzzlePiece piece = handlingPiece();
        if (piece == null) return;
        piece.replace(new BitmapDrawable(getResources(), bitmap), path);
        invalidate();
    }

    public void rotate(float degrees) {
        PuzzlePiece piece = handlingPiece();
        if (piece == null) return;
        piece.getMatrix().postRotate(degrees);
        invalidate();
    }

    public void flipHorizontally() {
        PuzzlePiece piece = handlingPiece();
        if (piece == null) return;
        piece.getMatrix().postScale(-1, 1);
        invalidate();
    }

    public void flipVertically() {
        PuzzlePiece piece = handlingPiece();
        if (piece == null) return;
        piece.getMatrix().postScale(1, -1);
        invalidate();
    }

    private RectF areaRect(int index) {
        RectF f = puzzleLayout.getArea(index);
        float w = getWidth(), h = getHeight();
        RectF r = new RectF(f.left * w, f.top * h, f.right * w, f.bottom * h);
        if (needDrawLine) {
            // half a line on each side of an inner edge, a whole line on the outer frame
            float half = lineSize / 2f;
            r.left += f.left == 0 ? lineSize : half;
            r.top += f.top == 0 ? lineSize : half;
            r.right -= f.right == 1 ? lineSize : half;
            r.bottom -= f.bottom == 1 ? lineSize : half;
        }
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The white drawn here is what shows as lines through the gaps that areaRect leaves
        // between areas. This stub offers no way to set the line colour or the selected-frame
        // colour, unlike PuzzleView, where both can be set.
        canvas.drawColor(Color.WHITE);
        if (puzzleLayout == null) return;
        for (int i = 0; i < pieces.length; i++) {
            RectF rect = areaRect(i);
            PuzzlePiece piece = pieces[i];
            if (piece == null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor("#E0E0E0"));
                canvas.drawRect(rect, paint);
                continue;
            }
            Drawable d = piece.getDrawable();
            int dw = Math.max(1, d.getIntrinsicWidth()), dh = Math.max(1, d.getIntrinsicHeight());
            Matrix m = new Matrix();
            m.setTranslate(-dw / 2f, -dh / 2f);
            m.postConcat(piece.getMatrix());
            RectF bounds = new RectF(0, 0, dw, dh);
            m.mapRect(bounds);
            float scale = Math.max(rect.width() / bounds.width(), rect.height() / bounds.height());
            m.postScale(scale, scale);
            m.postTranslate(rect.centerX(), rect.centerY());

            canvas.save();
            canvas.clipRect(rect);
            canvas.concat(m);
            d.setBounds(0, 0, dw, dh);
            d.draw(canvas);
            canvas.restore();

            if (i == handlingPosition) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
                paint.setColor(Color.parseColor("#5C6BC0"));
                canvas.drawRect(rect, paint);
            }
        }
    }

    /**
     * Only a tap, moving less than the touch slop, does anything here: it selects the piece under
     * it. Unlike PuzzleView, a drag does not move or zoom the handling piece, shift the lines
     * between areas, or swap pieces.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable || puzzleLayout == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
                    for (int i = 0; i < pieces.length; i++) {
                        if (pieces[i] != null && areaRect(i).contains(event.getX(), event.getY())) {
                            handlingPosition = i;
                            invalidate();
                            if (onPieceSelectedListener != null) onPieceSelectedListener.onPieceSelected(pieces[i], i);
                            break;
                        }
                    }
                }
                return true;
        }
        return true;
    }
}
