/*
 * Lets the user pick an image scale ratio from four radio buttons and toggle a stored on/off
 * preference for image scaling. The ratio passed to the constructor preselects a button, and each
 * radio change overwrites mValue. The positive or negative button records the outcome in isOK
 * before dismissing, so callers should read getValue together with isOK after the dialog closes.
 * The switch saves its preference at once, whether or not the dialog is confirmed.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.lib.SwitchButton;
import com.priviria.utils.Utils;

public class ImageScaleDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private Context c;
    private boolean isOK;
    /**
     * Holds the caller's ratio until a radio button is tapped; after that it is one of 0.5, 0.6,
     * 0.7 or 0.8.
     */
    private float mValue;

    public ImageScaleDialog(Context context, float value) {
        super(context, R.style.Dialog);
        this.c = context;
        this.mValue = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_image_scale);

        TextView dialog_title = findViewById(R.id.dialog_title);
        TextView positive = findViewById(R.id.positive);
        TextView negative = findViewById(R.id.negative);
        positive.setOnClickListener(this);
        negative.setOnClickListener(this);

        // 이미지 크기 비율 선택
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        RadioButton r1 = findViewById(R.id.radio_01);
        RadioButton r2 = findViewById(R.id.radio_02);
        RadioButton r3 = findViewById(R.id.radio_03);
        RadioButton r4 = findViewById(R.id.radio_04);
        // The button is picked by exact float match; any other value, for example 0.75f, falls
        // through to the third button, which maps to 0.7.
        radioGroup.clearCheck();
        if (mValue == 0.5f) {
            r1.setChecked(true);
        } else if (mValue == 0.6f) {
            r2.setChecked(true);
        } else if (mValue == 0.8f) {
            r4.setChecked(true);
        } else {
            r3.setChecked(true);
        }
        // The listener is attached after the initial check, so the preselection does not rewrite
        // mValue.
        radioGroup.setOnCheckedChangeListener(this);

        // 이미지 축소 사용 여부
        SwitchButton switchButton = findViewById(R.id.switchButton);
        switchButton.setChecked(Utils.pref.getBoolean("isImageScale", false));
        switchButton.setOnCheckedChangeListener((view, isChecked) -> {
            // Saved on every toggle, so cancelling the dialog does not undo it.
            Utils.savePrefs("isImageScale", isChecked);
        });

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.radio_01:
                mValue = 0.5f;
                break;
            case R.id.radio_02:
                mValue = 0.6f;
                break;
            case R.id.radio_03:
                mValue = 0.7f;
                break;
            case R.id.radio_04:
                mValue = 0.8f;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive:
                isOK = true;
                dismiss();
                break;
            case R.id.negative:
                isOK = false;
                dismiss();
                break;
        }
    }

    /**
     * Returns the last tapped ratio even after cancel; check isOK first.
     */
    public float getValue() {
        return mValue;
    }

    /**
     * False unless the positive button was tapped; closing with back or outside touch leaves the
     * default false.
     */
    public boolean isOK() {
        return isOK;
    }

}
