/*
 * Keeps the texts and listeners given to one of three constructors and applies them in onCreate to
 * the title, message and two buttons of dialog_custom. The one-button constructors leave the left
 * text null, which onCreate uses to hide that button.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.priviria.decodiary.R;

/**
 * Message dialog with one or two buttons. The buttons run the caller's listeners, which dismiss
 * the dialog themselves; only the single button of the (message, button) form closes it on its
 * own. An empty title hides the title line.
 */
public class CustomDialog extends Dialog {

    private String mTitle;
    private String mContent;
    private String mLeftText;
    private String mRightText;
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    public CustomDialog(Context context, String content, String button) {
        super(context, R.style.Dialog);
        this.mContent = content;
        this.mRightText = button;
        // This form's single button only dismisses.
        this.mRightClickListener = v -> dismiss();
    }

    /**
     * Title and content can be null.
     */
    public CustomDialog(Context context, String title, String content, String button,
                        View.OnClickListener listener) {
        super(context, R.style.Dialog);
        this.mTitle = title;
        this.mContent = content;
        this.mRightText = button;
        this.mRightClickListener = listener;
    }

    /**
     * Two-button form: leftListener runs for the left (negative) button and rightListener for the
     * right (positive) one.
     */
    public CustomDialog(Context context, String title, String content, String leftText, String rightText,
                        View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context, R.style.Dialog);
        this.mTitle = title;
        this.mContent = content;
        this.mLeftText = leftText;
        this.mRightText = rightText;
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_custom);

        TextView title = findViewById(R.id.dialog_title);
        TextView content = findViewById(R.id.dialog_content);
        TextView left = findViewById(R.id.negative);
        TextView right = findViewById(R.id.positive);

        title.setText(mTitle);
        // TextUtils.isEmpty treats null like an empty title, so a form without a title hides the
        // line.
        title.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        content.setText(mContent);

        // The one-button forms have no left button.
        if (mLeftText == null) {
            left.setVisibility(View.GONE);
        } else {
            left.setText(mLeftText);
            left.setOnClickListener(mLeftClickListener);
        }
        right.setText(mRightText);
        // In the (message, button) form this is the dismiss listener set in the constructor.
        right.setOnClickListener(mRightClickListener);
    }
}
