// Stands in for the editor library's CustomMovementMethod (a fork of chinalwb ARE, not on Maven
// Central): the arrow-key movement of an edit text, plus taps on links of a text that is read only.
package com.priviria.lib.are.events;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class CustomMovementMethod extends ArrowKeyMovementMethod {

    private static CustomMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) sInstance = new CustomMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        // while the text is editable a tap places the caret, also on a link
        if (!widget.isFocusable() && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)) {
            Layout layout = widget.getLayout();
            if (layout != null) {
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) links[0].onClick(widget);
                    return true;
                }
            }
            return false;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
