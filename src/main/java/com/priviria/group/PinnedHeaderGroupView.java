/*
 * A RecyclerView that draws one extra header view pinned over its rows, supplied through
 * PinnedHeaderInterface for the first visible position. The header is measured in onMeasure and
 * placed at the top in onLayout. dispatchDraw draws it after the children so it sits above them,
 * with the interface's state deciding whether it is hidden, drawn in place or pushed up by the row
 * below. mHeaderViewWidth and mHeaderViewHeight carry the measured size from measure to layout and
 * draw.
 */
package com.priviria.group;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PinnedHeaderGroupView extends RecyclerView {
    private PinnedHeaderInterface pinnedHeaderInterface;
    /**
     * These stay 0 until a non-null header has been measured.
     */
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;

    public PinnedHeaderGroupView(Context context) {
        super(context);
    }

    public PinnedHeaderGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Without an interface the view behaves as a plain RecyclerView.
     */
    public void setPinnedHeaderInterface(PinnedHeaderInterface pinnedHeaderInterface) {
        this.pinnedHeaderInterface = pinnedHeaderInterface;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (pinnedHeaderInterface != null) {
            View headerView = pinnedHeaderInterface.getPinnedHeaderView(getFirstVisiblePosition());
            if (headerView != null) {
                // The header is measured with the list's own specs, so it can be as wide as the
                // list.
                measureChild(headerView, widthSpec, heightSpec);
                mHeaderViewWidth = headerView.getMeasuredWidth();
                mHeaderViewHeight = headerView.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pinnedHeaderInterface != null) {
            View headerView = pinnedHeaderInterface.getPinnedHeaderView(getFirstVisiblePosition());
            if (headerView != null) {
                headerView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after super puts the header on top of the rows.
        super.dispatchDraw(canvas);
        if (pinnedHeaderInterface != null) {
            int groupPosition = getFirstVisiblePosition();
            View headerView = pinnedHeaderInterface.getPinnedHeaderView(groupPosition);

            if (headerView != null) {
                int state = pinnedHeaderInterface.getPinnedHeaderState(groupPosition);

                // Any state other than the three constants leaves the header's visibility
                // unchanged and draws nothing.
                switch (state) {
                    case PinnedHeaderInterface.PINNED_HEADER_HIDDEN:
                        headerView.setVisibility(View.GONE);
                        break;

                    case PinnedHeaderInterface.PINNED_HEADER_VISIBLE:
                        headerView.setVisibility(View.VISIBLE);
                        headerView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                        drawChild(canvas, headerView, getDrawingTime());
                        break;

                    // When the first visible row's bottom rises above the header height, the
                    // header moves up with it: a 60 px header and a row bottom at 40 give
                    // headerTop -20, so the header spans -20 to 40.
                    case PinnedHeaderInterface.PINNED_HEADER_PUSHED_UP:
                        headerView.setVisibility(View.VISIBLE);
                        View firstChild = getChildAt(0);
                        if (firstChild != null) {
                            int bottom = firstChild.getTop() + firstChild.getHeight();
                            if (bottom <= headerView.getHeight()) {
                                int headerTop = bottom - headerView.getHeight();
                                headerView.layout(0, headerTop, mHeaderViewWidth, headerTop + mHeaderViewHeight);
                            } else {
                                headerView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                            }
                            drawChild(canvas, headerView, getDrawingTime());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Works only with a LinearLayoutManager; with any other manager, or none, the cast or call
     * throws and position 0 is used.
     */
    private int getFirstVisiblePosition() {
        try {
            return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Both methods receive the first visible adapter position, which is NO_POSITION (-1) when no
     * item is visible.
     */
    public interface PinnedHeaderInterface {

        int PINNED_HEADER_HIDDEN = 1;
        int PINNED_HEADER_VISIBLE = 0;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);
        View getPinnedHeaderView(int position);
    }
}
