// Stands in for the Android Rich-text Editor's (chinalwb ARE, not on Maven Central) AREditText:
// an EditText whose text is saved and loaded as html (parser.Html) and whose typing takes the
// styles switched on in its ARE_Toolbar while the monitor is on.
package com.priviria.lib.are;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.priviria.lib.are.parser.Html;
import com.priviria.lib.are.styles.toolbar.ARE_Toolbar;

public class AREditText extends AppCompatEditText {

    // one switch for all edits, as in ARE: text set by the program is not styled as typing
    private static boolean sMonitoring = true;

    private ARE_Toolbar toolbar;
    private int changeStart, changeCount;

    public AREditText(Context context) {
        super(context);
        init();
    }

    public AREditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AREditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeStart = start;
                changeCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sMonitoring && changeCount > 0 && toolbar != null && hasFocus()
                        && toolbar.getEditText() == AREditText.this) {
                    toolbar.applyTypingStyles(s, changeStart, changeStart + changeCount);
                }
            }
        });
    }

    public void setFixedToolbar(ARE_Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public String getHtml() {
        return Html.toHtml(getEditableText());
    }

    public void fromHtml(String html) {
        Html.sContext = getContext();
        boolean monitoring = sMonitoring;
        sMonitoring = false;
        setText(Html.fromHtml(html));
        sMonitoring = monitoring;
    }

    public void startMonitor() {
        sMonitoring = true;
    }

    public void stopMonitor() {
        sMonitoring = false;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (toolbar != null && toolbar.getEditText() == this) toolbar.onSelectionChanged(selStart, selEnd);
    }
}
