package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.priviria.decodiary.R;

/**
 * Picks the JPEG quality of saved photos (40, 60, 80 or 100). After dismissal the caller reads
 * getQuality() and should check isOk() first.
 */
public class ImageQualityDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final int[] QUALITIES = { 40, 60, 80, 100 };

    private boolean isOk;
    private int quality;

    public ImageQualityDialog(Context context, int quality) {
        super(context, R.style.Dialog);
        this.quality = quality;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_quality);

        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);

        // A quality that is not in the list leaves none checked and is returned unchanged.
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        for (int i = 0; i < QUALITIES.length; i++) {
            RadioButton radio = (RadioButton) radioGroup.getChildAt(i);
            radio.setText(String.valueOf(QUALITIES[i]));
            radio.setTag(QUALITIES[i]);
            radio.setChecked(QUALITIES[i] == quality);
        }
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View radio = group.findViewById(checkedId);
        if (radio != null) {
            quality = (int) radio.getTag();
        }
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

    public int getQuality() {
        return quality;
    }
}
