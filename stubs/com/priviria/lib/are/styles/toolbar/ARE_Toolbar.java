// Stands in for the Android Rich-text Editor's (chinalwb ARE, not on Maven Central) ARE_Toolbar
// with the styles the memo editor writes: bold, italic, underline, strike-through and font colour.
// A style button styles the selection of the edit it serves, or, with no selection, what is typed
// next; its state follows the text at the caret.
package com.priviria.lib.are.styles.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviria.lib.are.AREditText;

/**
 * Only the bold, italic, underline, strike-through and font-colour buttons exist in this stub,
 * while the ARE library's ARE_Toolbar also has buttons for font size, background colour, quote,
 * lists, alignment, images, video, links and emoji.
 */
public class ARE_Toolbar extends LinearLayout {

    /** A style as spans: which spans carry it, and how to make, copy and take it off one. */
    private abstract static class Style {
        abstract boolean is(Object span);

        abstract Object copy(Object span);

        // what stays on the text when this style is taken off the span (bold of bold-italic)
        Object rest(Object span) {
            return null;
        }

        boolean same(Object a, Object b) {
            return true;
        }
    }

    private static class TypefaceStyle extends Style {
        final int bit;

        TypefaceStyle(int bit) {
            this.bit = bit;
        }

        @Override
        boolean is(Object span) {
            return span instanceof StyleSpan && (((StyleSpan) span).getStyle() & bit) != 0;
        }

        @Override
        Object copy(Object span) {
            return new StyleSpan(((StyleSpan) span).getStyle());
        }

        @Override
        Object rest(Object span) {
            int style = ((StyleSpan) span).getStyle() & ~bit;
            return style != 0 ? new StyleSpan(style) : null;
        }

        @Override
        boolean same(Object a, Object b) {
            return ((StyleSpan) a).getStyle() == ((StyleSpan) b).getStyle();
        }
    }

    private static final Style BOLD = new TypefaceStyle(Typeface.BOLD);
    private static final Style ITALIC = new TypefaceStyle(Typeface.ITALIC);
    private static final Style UNDERLINE = new Style() {
        @Override
        boolean is(Object span) {
            return span.getClass() == UnderlineSpan.class;
        }

        @Override
        Object copy(Object span) {
            return new UnderlineSpan();
        }
    };
    private static final Style STRIKE = new Style() {
        @Override
        boolean is(Object span) {
            return span instanceof StrikethroughSpan;
        }

        @Override
        Object copy(Object span) {
            return new StrikethroughSpan();
        }
    };
    private static final Style COLOR = new Style() {
        @Override
        boolean is(Object span) {
            return span instanceof ForegroundColorSpan;
        }

        @Override
        Object copy(Object span) {
            return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
        }

        @Override
        boolean same(Object a, Object b) {
            return ((ForegroundColorSpan) a).getForegroundColor() == ((ForegroundColorSpan) b).getForegroundColor();
        }
    };

    private static final int[] COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047,
            0xFF1E88E5, 0xFF3949AB, 0xFF8E24AA, 0xFF757575};

    private AREditText editText;
    private final TextView[] styleButtons = new TextView[4];
    private final Style[] styles = {BOLD, ITALIC, UNDERLINE, STRIKE};
    private final TextView colorButton;
    private final HorizontalScrollView palette;
    // the colour of what is typed next; null is the text's own colour
    private Integer typingColor;

    public ARE_Toolbar(Context context) {
        this(context, null);
    }

    public ARE_Toolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ARE_Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        palette = new HorizontalScrollView(context);
        LinearLayout swatches = new LinearLayout(context);
        swatches.addView(swatch(null));
        for (int color : COLORS) swatches.addView(swatch(color));
        palette.addView(swatches);
        palette.setVisibility(GONE);
        addView(palette, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        String[] labels = {"B", "I", "U", "S"};
        for (int i = 0; i < styles.length; i++) {
            TextView button = button(labels[i]);
            final Style style = styles[i];
            button.setOnClickListener(v -> toggle(style, (TextView) v));
            styleButtons[i] = button;
            buttons.addView(button);
        }
        styleButtons[0].setTypeface(Typeface.DEFAULT_BOLD);
        styleButtons[1].setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        styleButtons[2].setPaintFlags(styleButtons[2].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        styleButtons[3].setPaintFlags(styleButtons[3].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        colorButton = button("A");
        colorButton.setPaintFlags(colorButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        colorButton.setOnClickListener(v -> palette.setVisibility(palette.getVisibility() == VISIBLE ? GONE : VISIBLE));
        buttons.addView(colorButton);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView button(String label) {
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setTextSize(18);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.DKGRAY);
        button.setLayoutParams(new LayoutParams(dp(44), dp(44)));
        return button;
    }

    private View swatch(Integer color) {
        TextView swatch = new TextView(getContext());
        LayoutParams params = new LayoutParams(dp(32), dp(32));
        params.setMargins(dp(6), dp(6), dp(6), dp(6));
        swatch.setLayoutParams(params);
        swatch.setGravity(Gravity.CENTER);
        if (color == null) {
            // the text's own colour
            swatch.setText("A");
            swatch.setTextColor(Color.DKGRAY);
            swatch.setBackgroundColor(Color.LTGRAY);
        } else {
            swatch.setBackgroundColor(color);
        }
        swatch.setOnClickListener(v -> pickColor(color));
        return swatch;
    }

    public void setEditText(AREditText editText) {
        this.editText = editText;
        if (editText != null) onSelectionChanged(editText.getSelectionStart(), editText.getSelectionEnd());
    }

    public AREditText getEditText() {
        return editText;
    }

    private static void setChecked(TextView button, boolean checked) {
        button.setSelected(checked);
        button.setBackgroundColor(checked ? 0x33000000 : Color.TRANSPARENT);
    }

    private void toggle(Style style, TextView button) {
        if (editText == null) return;
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (start < 0 || start == end) {
            setChecked(button, !button.isSelected());
            return;
        }
        Editable text = editText.getEditableText();
        boolean on = !has(text, start, end, style);
        if (on) apply(text, start, end, style, make(style));
        else remove(text, start, end, style);
        setChecked(button, on);
    }

    private void pickColor(Integer color) {
        typingColor = color;
        colorButton.setTextColor(color == null ? Color.DKGRAY : color);
        palette.setVisibility(GONE);
        if (editText == null) return;
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (start < 0 || start == end) return;
        Editable text = editText.getEditableText();
        if (color == null) remove(text, start, end, COLOR);
        else apply(text, start, end, COLOR, new ForegroundColorSpan(color));
    }

    private static Object make(Style style) {
        if (style == BOLD) return new StyleSpan(Typeface.BOLD);
        if (style == ITALIC) return new StyleSpan(Typeface.ITALIC);
        if (style == UNDERLINE) return new UnderlineSpan();
        return new StrikethroughSpan();
    }

    /** The buttons show the styles of the selection, or of the character before the caret. */
    public void onSelectionChanged(int start, int end) {
        if (editText == null) return;
        Editable text = editText.getEditableText();
        for (int i = 0; i < styles.length; i++) {
            setChecked(styleButtons[i], has(text, start, end, styles[i]));
        }
        typingColor = null;
        int at = start == end ? start - 1 : start;
        if (at >= 0 && at < text.length()) {
            for (ForegroundColorSpan span : text.getSpans(at, at + 1, ForegroundColorSpan.class)) {
                if (text.getSpanStart(span) <= at && text.getSpanEnd(span) > at) typingColor = span.getForegroundColor();
            }
        }
        colorButton.setTextColor(typingColor == null ? Color.DKGRAY : typingColor);
    }

    /** Text typed (or pasted) between start and end takes the styles switched on. */
    public void applyTypingStyles(Editable text, int start, int end) {
        for (int i = 0; i < styles.length; i++) {
            if (styleButtons[i].isSelected()) apply(text, start, end, styles[i], make(styles[i]));
            else remove(text, start, end, styles[i]);
        }
        if (typingColor != null) apply(text, start, end, COLOR, new ForegroundColorSpan(typingColor));
        else remove(text, start, end, COLOR);
    }

    // every character from start to end (or the one before the caret) carries the style
    private static boolean has(Spanned text, int start, int end, Style style) {
        if (start == end) start--;
        if (start < 0 || end > text.length()) return false;
        Object[] spans = text.getSpans(start, end, Object.class);
        for (int i = start; i < end; i++) {
            boolean covered = false;
            for (Object span : spans) {
                if (style.is(span) && text.getSpanStart(span) <= i && text.getSpanEnd(span) > i) {
                    covered = true;
                    break;
                }
            }
            if (!covered) return false;
        }
        return true;
    }

    private static void remove(Editable text, int start, int end, Style style) {
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (!style.is(span)) continue;
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanStart >= end || spanEnd <= start) continue;
            text.removeSpan(span);
            if (spanStart < start) text.setSpan(style.copy(span), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (spanEnd > end) text.setSpan(style.copy(span), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Object rest = style.rest(span);
            if (rest != null) {
                text.setSpan(rest, Math.max(spanStart, start), Math.min(spanEnd, end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    // sets the span over start..end, joined with equal spans that touch it
    private static void apply(Editable text, int start, int end, Style style, Object span) {
        if (span == null) return;
        remove(text, start, end, style);
        int newStart = start, newEnd = end;
        for (Object other : text.getSpans(Math.max(0, start - 1), Math.min(text.length(), end + 1), Object.class)) {
            if (other.getClass() != span.getClass() || !style.is(other) || !style.same(other, span)) continue;
            int otherStart = text.getSpanStart(other);
            int otherEnd = text.getSpanEnd(other);
            if (otherEnd == start || otherStart == end) {
                newStart = Math.min(newStart, otherStart);
                newEnd = Math.max(newEnd, otherEnd);
                text.removeSpan(other);
            }
        }
        text.setSpan(span, newStart, newEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
