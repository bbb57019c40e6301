/*
 * Watches every layout pass of its window and compares the root view's height with the bottom of
 * the visible display frame. It reports only changes between shown and hidden, to whichever of the
 * two listeners is set. The layout listener is registered only while the view is attached to a
 * window, so nothing is reported before attachment or after detachment.
 */
package com.priviria.helper;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A view added over the content (addContentView) that tells when the soft keyboard is shown or
 * hidden, from the visible height of the window.
 */
public class SoftKeyboardDetector extends View {

    public interface OnShownKeyboard {
        void onShowSoftKeyboard();
    }

    public interface OnHiddenKeyboard {
        void onHiddenSoftKeyboard();
    }

    private OnShownKeyboard onShownKeyboard;
    private OnHiddenKeyboard onHiddenKeyboard;
    /**
     * Starts as hidden, so a window that opens with the keyboard already up reports shown on the
     * first layout pass.
     */
    private boolean shown = false;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        View root = getRootView();
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        // With a root height of 1800 the threshold is 300: a visible bottom of 1000 hides 800
        // pixels and counts as shown, while a bottom of 1700 hides 100 and counts as hidden.
        int height = root.getHeight();
        // the keyboard takes more than a sixth of the window
        boolean isShown = height > 0 && height - r.bottom > height / 6;
        // Repeated layouts in the same state stay silent.
        if (isShown != shown) {
            shown = isShown;
            if (shown && onShownKeyboard != null) onShownKeyboard.onShowSoftKeyboard();
            if (!shown && onHiddenKeyboard != null) onHiddenKeyboard.onHiddenSoftKeyboard();
        }
    };

    public SoftKeyboardDetector(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    public void setOnShownKeyboard(OnShownKeyboard listener) {
        onShownKeyboard = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboard listener) {
        onHiddenKeyboard = listener;
    }
}
