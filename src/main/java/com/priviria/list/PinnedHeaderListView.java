/*
 * Extends RecyclerView to draw a section header over the top of the list for the item at the first
 * visible position. The header view comes from a PinnedHeaderInterface and is never added as a
 * child. It is measured in onMeasure, given its size in onLayout, and painted with drawChild after
 * the normal children in dispatchDraw. The state the interface reports decides whether the header
 * sits at the top, is pushed up by the first visible row, or is hidden.
 */
package com.priviria.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PinnedHeaderListView extends RecyclerView {

    /**
     * Header size from the last onMeasure, reused by onLayout and dispatchDraw; both stay 0 until
     * a header has been measured.
     */
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;

    private PinnedHeaderInterface pinnedHeaderInterface;

    /**
     * Implemented by the host to give the header for a position and one of the three state
     * constants.
     */
    public interface PinnedHeaderInterface {
        int PINNED_HEADER_VISIBLE = 0;
        int PINNED_HEADER_HIDDEN = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        View getPinnedHeaderView(int position);

        int getPinnedHeaderState(int position);
    }

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderInterface(PinnedHeaderInterface pinnedHeaderInterface) {
        this.pinnedHeaderInterface = pinnedHeaderInterface;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (pinnedHeaderInterface != null) {
            View pinnedHeaderView = pinnedHeaderInterface.getPinnedHeaderView(getFirstVisiblePosition());
            if (pinnedHeaderView != null) {
                // The header is measured with the list's own specs, as if it were a direct child.
                measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
                mHeaderViewWidth = pinnedHeaderView.getMeasuredWidth();
                mHeaderViewHeight = pinnedHeaderView.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeaderInterface != null) {
            View pinnedHeaderView = pinnedHeaderInterface.getPinnedHeaderView(getFirstVisiblePosition());
            if (pinnedHeaderView != null) {
                pinnedHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The items are drawn first, so the header painted afterwards covers the top rows.
        super.dispatchDraw(canvas);
        if (pinnedHeaderInterface != null) {
            int firstVisibleItemPosition = getFirstVisiblePosition();
            View pinnedHeaderView = pinnedHeaderInterface.getPinnedHeaderView(firstVisibleItemPosition);
            if (pinnedHeaderView != null) {
                int state = pinnedHeaderInterface.getPinnedHeaderState(firstVisibleItemPosition);
                switch (state) {
                    case PinnedHeaderInterface.PINNED_HEADER_VISIBLE:
                        pinnedHeaderView.setVisibility(VISIBLE);
                        pinnedHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                        drawChild(canvas, pinnedHeaderView, getDrawingTime());
                        break;

                    case PinnedHeaderInterface.PINNED_HEADER_PUSHED_UP:
                        pinnedHeaderView.setVisibility(VISIBLE);
                        View firstView = getChildAt(0);
                        if (firstView != null) {
                            // Example: first row top -30, height 50, gives bottom 20. With a
                            // header height of 40, y becomes -20 and the header spans -20 to 20,
                            // so only its lower half shows. A bottom of 60 (not ≤ 40) keeps the
                            // header at 0.
                            int bottom = firstView.getTop() + firstView.getHeight();

                            if (bottom <= pinnedHeaderView.getHeight()) {
                                int y = bottom - pinnedHeaderView.getHeight();
                                pinnedHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                            } else {
                                pinnedHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                            }
                            drawChild(canvas, pinnedHeaderView, getDrawingTime());
                        }
                        break;
                    case PinnedHeaderInterface.PINNED_HEADER_HIDDEN:
                        // A hidden header is simply not drawn; GONE keeps its visibility
                        // consistent for later states.
                        pinnedHeaderView.setVisibility(GONE);
                        break;
                }
            }
        }
    }

    /**
     * Falls back to 0 when there is no layout manager or it is not a LinearLayoutManager. An empty
     * list yields NO_POSITION (-1), which is passed on to the interface unchanged.
     */
    private int getFirstVisiblePosition() {
        try {
            return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        } catch (Exception e) {
            return 0;
        }
    }
}
