/*
 * Stands in for the ErrorView library (an empty/error state view: image, title, subtitle and a
 * retry button), which no registry serves. Only the members the app calls, plus the XML
 * attributes its layouts set (ev_image, ev_title, ev_subtitle, ev_retryText, ev_showRetry).
 */
package com.priviria.lib.errorview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviria.decodiary.R;

public class ErrorView extends LinearLayout {

    public interface RetryListener {
        void onRetry();
    }

    private final ImageView image;
    private final TextView title;
    private final TextView subtitle;
    private final TextView retry;
    private RetryListener retryListener;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = dp(16);
        setPadding(pad, pad, pad, pad);

        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, dp(8), 0, 0);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        subtitle = new TextView(context);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setPadding(0, dp(4), 0, 0);
        addView(subtitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        retry = new TextView(context);
        retry.setGravity(Gravity.CENTER);
        retry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        retry.setTypeface(Typeface.DEFAULT_BOLD);
        retry.setPadding(dp(16), dp(10), dp(16), dp(10));
        retry.setOnClickListener(v -> {
            if (retryListener != null) retryListener.onRetry();
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        addView(retry, lp);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ErrorView);
        int imageRes = a.getResourceId(R.styleable.ErrorView_ev_image, 0);
        String titleText = a.getString(R.styleable.ErrorView_ev_title);
        String subtitleText = a.getString(R.styleable.ErrorView_ev_subtitle);
        String retryText = a.getString(R.styleable.ErrorView_ev_retryText);
        boolean showRetry = a.getBoolean(R.styleable.ErrorView_ev_showRetry, true);
        a.recycle();

        if (imageRes != 0) image.setImageResource(imageRes);
        else image.setVisibility(GONE);
        setTitle(titleText);
        setSubtitle(subtitleText);
        retry.setText(retryText != null ? retryText : "Retry");
        setRetryVisible(showRetry);
    }

    public ErrorView setTitle(String text) {
        title.setText(text);
        title.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        return this;
    }

    public ErrorView setSubtitle(String text) {
        subtitle.setText(text);
        subtitle.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        return this;
    }

    public ErrorView setRetryVisible(boolean visible) {
        retry.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    public ErrorView setRetryListener(RetryListener listener) {
        retryListener = listener;
        return this;
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
