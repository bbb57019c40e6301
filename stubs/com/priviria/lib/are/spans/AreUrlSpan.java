// Stands in for the Android Rich-text Editor's (chinalwb ARE, not on Maven Central) AreUrlSpan:
// the link span of the editor; a tap opens the address in the browser.
package com.priviria.lib.are.spans;

import android.content.ActivityNotFoundException;
import android.text.style.URLSpan;
import android.view.View;

public class AreUrlSpan extends URLSpan {

    public AreUrlSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        try {
            super.onClick(widget);
        } catch (ActivityNotFoundException e) {
            // no app can open it
        }
    }
}
