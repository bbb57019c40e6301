package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priviria.decodiary.R;

/**
 * Picks the app font scale (0.85 to 1.45). After dismissal the caller reads getFontScale() and
 * should check isOk() first.
 */
public class FontScaleDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final float[] SCALES = { 0.85f, 1f, 1.15f, 1.3f, 1.45f };

    private boolean isOk;
    private float fontScale;
    private TextView preview;

    public FontScaleDialog(Context context, float fontScale) {
        super(context, R.style.Dialog);
        this.fontScale = fontScale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_font_scale);

        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
        preview = findViewById(R.id.font_preview);

        // One button per scale, labelled in percent. A scale that is not in the list leaves none
        // checked and is returned unchanged.
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        for (int i = 0; i < SCALES.length; i++) {
            RadioButton radio = (RadioButton) radioGroup.getChildAt(i);
            radio.setText(Math.round(SCALES[i] * 100) + "%");
            radio.setTag(SCALES[i]);
            radio.setChecked(SCALES[i] == fontScale);
        }
        setPreview();
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View radio = group.findViewById(checkedId);
        if (radio != null) {
            fontScale = (float) radio.getTag();
            setPreview();
        }
    }

    private void setPreview() {
        // The preview ignores the scale the screen already has, so it shows the plain size times
        // the picked scale.
        preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * fontScale * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void onClick(View v) {
        // Only the positive button sets isOk. Back or an outside tap leaves it false.
        isOk = v.getId() == R.id.positive;
        dismiss();
    }

    public boolean isOk() {
        return isOk;
    }

    public float getFontScale() {
        return fontScale;
    }
}
