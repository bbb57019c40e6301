// Stands in for the TextDecorator library (nntuyen, not on Maven Central), with the search span
// the app adds: decorate a text, then build() puts it into the TextView.
package com.priviria.lib.textspan;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextDecorator {

    private final TextView textView;
    private final SpannableString content;

    private TextDecorator(TextView textView, SpannableString content) {
        this.textView = textView;
        this.content = content;
    }

    public static TextDecorator decorate(TextView textView, SpannableString content) {
        return new TextDecorator(textView, content);
    }

    /**
     * Every place where one of the whitespace-separated words of input occurs (ignoring case) gets
     * the colour and the relative size.
     */
    public TextDecorator setSearchTextSpan(int colorRes, String input, float relativeSize) {
        if (input == null) return this;
        int color = ContextCompat.getColor(textView.getContext(), colorRes);
        for (String word : input.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            Matcher m = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(content);
            while (m.find()) {
                content.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new RelativeSizeSpan(relativeSize), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return this;
    }

    public void build() {
        textView.setText(content);
    }
}
