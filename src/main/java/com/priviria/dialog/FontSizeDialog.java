/*
 * Maps the seek bar's progress of 0 to 20 onto sizes 10 to 30, and updates the preview and the
 * number as the bar moves. The picked size lives in fontSize and is read back after dismissal.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priviria.decodiary.R;

/**
 * Picks the note font size in sp (10 to 30) with a seek bar and a preview. After dismissal the
 * caller reads getFontSize() and should check isOk() first.
 */
public class FontSizeDialog extends Dialog implements View.OnClickListener {

    private static final int MIN_SIZE = 10, MAX_SIZE = 30;

    private boolean isOk;
    private int fontSize;

    public FontSizeDialog(Context context, int fontSize) {
        super(context, R.style.Dialog);
        this.fontSize = fontSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_font_size);

        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);

        TextView preview = findViewById(R.id.font_preview);
        TextView value = findViewById(R.id.font_value);
        SeekBar seekBar = findViewById(R.id.font_seekBar);
        // The bar counts from 0, so its maximum is the width of the size range: 30 - 10 = 20.
        seekBar.setMax(MAX_SIZE - MIN_SIZE);
        // A size outside 10 to 30 puts the thumb at the nearer end; for example, 35 gives progress
        // 20 and 8 gives 0. fontSize keeps the given value until the bar is moved.
        seekBar.setProgress(Math.max(0, Math.min(MAX_SIZE, fontSize) - MIN_SIZE));
        // setTextSize without a unit takes sp.
        preview.setTextSize(fontSize);
        value.setText(String.valueOf(fontSize));
        // The listener is added after setProgress, so the starting position does not overwrite
        // fontSize.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 8 gives size 18.
                fontSize = progress + MIN_SIZE;
                preview.setTextSize(fontSize);
                value.setText(String.valueOf(fontSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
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

    public int getFontSize() {
        return fontSize;
    }
}
