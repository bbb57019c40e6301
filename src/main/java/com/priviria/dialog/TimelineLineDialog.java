/*
 * Lets the user pick a line count with a seek bar and then confirm or cancel it. The starting
 * value comes from the constructor. The seek listener keeps number current and colours the thumb
 * sky for 3 and pink for any other value. The caller reads isOk and getLineNumber after dismissal.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.lib.indicatorseekbar.IndicatorSeekBar;
import com.priviria.lib.indicatorseekbar.OnSeekChangeListener;
import com.priviria.lib.indicatorseekbar.SeekParams;

public class TimelineLineDialog extends Dialog implements View.OnClickListener {
    private Context c;
    /**
     * Set only by the positive button; stays false on cancel or any other dismissal.
     */
    private boolean isOk;
    private int number;

    public TimelineLineDialog(Context c, int number) {
        super(c, R.style.Dialog);
        this.c = c;
        this.number = number;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_timeline_line);

        IndicatorSeekBar seekBar = findViewById(R.id.lineNumber_seekbar);
        seekBar.setProgress(number);
        // Colours the thumb for the initial value the same way onSeeking does later, so it is
        // right before the first touch.
        seekBar.thumbColor(ContextCompat.getColor(c, (number == 3) ? R.color.deco_sky : R.color.deco_pink));
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // number follows the seek bar live, so getLineNumber returns the moved value even
                // after a cancel; isOk tells the two cases apart.
                number = seekParams.progress;
                seekBar.thumbColor(ContextCompat.getColor(c, (number == 3) ? R.color.deco_sky : R.color.deco_pink));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });

        TextView negative = findViewById(R.id.dialog_negative);
        TextView positive = findViewById(R.id.dialog_positive);
        negative.setOnClickListener(this);
        positive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons dismiss the dialog; only the positive one marks it confirmed.
        if (id == R.id.dialog_positive) {
            isOk = true;
        }
        dismiss();
    }

    public int getLineNumber() {
        return number;
    }

    public boolean isOk() {
        return isOk;
    }
}
