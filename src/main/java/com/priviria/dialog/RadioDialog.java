/*
 * Shows a modal choice among up to five radio buttons, set up by the mode given to the
 * constructor. onCreate hides buttons for the mode, labels them (mode 1 with today's date in five
 * formats, modes 2 and 3 with strings), checks the button that matches the starting value, and
 * only then attaches the change listener. onCheckedChanged maps the checked button back to a
 * numeric value, and mode 2 counts from 1 rather than 0. Callers read getPage for the value and
 * isDone for whether the positive button closed the dialog.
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
import com.priviria.utils.DateUtils;
import com.priviria.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

public class RadioDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private Context c;
    /**
     * Starts as the caller's value and is replaced on each user change, so getPage returns the
     * starting value if nothing was touched.
     */
    private int mValue;
    private int mode;
    /**
     * Stays false unless the positive button is pressed, so closing the dialog any other way
     * reports false.
     */
    private boolean isDone;

    public RadioDialog(Context context, int value, int aMode) {
        super(context, R.style.Dialog);
        c = context;
        mValue = value;
        mode = aMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_radio);

        TextView p_title = findViewById(R.id.dialog_title);
        TextView p_positive = findViewById(R.id.positive);
        TextView p_negative = findViewById(R.id.negative);
        p_positive.setOnClickListener(this);
        p_negative.setOnClickListener(this);

        RadioGroup p_radioGroup = findViewById(R.id.radioGroup);
        RadioButton p_radio01 = findViewById(R.id.radio_01);
        RadioButton p_radio02 = findViewById(R.id.radio_02);
        RadioButton p_radio03 = findViewById(R.id.radio_03);
        RadioButton p_radio06 = findViewById(R.id.radio_06);
        RadioButton p_radio05 = findViewById(R.id.radio_05);

        // Mode 1 keeps all five buttons, mode 2 shows only the first two, and mode 3 shows three,
        // the third only when Utils.isPremium() is true.
        switch (mode) {
            case 2:
                p_radio03.setVisibility(View.GONE);
                p_radio06.setVisibility(View.GONE);
                p_radio05.setVisibility(View.GONE);
                break;
            case 3:
                p_radio03.setVisibility(Utils.isPremium() ? View.VISIBLE : View.GONE);
                p_radio06.setVisibility(View.GONE);
                p_radio05.setVisibility(View.GONE);
                break;
        }

        // The listener is not attached yet, so neither this clear nor the preselection below calls
        // onCheckedChanged.
        p_radioGroup.clearCheck();
        switch (mode) {
            case 1:
                p_title.setText(c.getString(R.string.setting_176));
                // One Calendar instance is shared by all five labels, so they show the same date
                // in different orders.
                Calendar cal = Calendar.getInstance();
                p_radio01.setText(DateUtils.format(cal, "%yy%.%mm%.%dd%", Locale.US));
                p_radio02.setText(DateUtils.format(cal, "%mm%.%dd%.%yy%", Locale.US));
                p_radio03.setText(DateUtils.format(cal, "%dd%.%mm%.%yy%", Locale.US));
                p_radio06.setText(DateUtils.format(cal, "%MM% %d%, %yy%", Locale.US));
                p_radio05.setText(DateUtils.format(cal, "%d% %MM% %yy%", Locale.US));
                // Values 0 to 4 map to radio_01, radio_02, radio_03, radio_06, radio_05 in that
                // order, so radio_06 is 3 and radio_05 is 4. Any other value leaves nothing
                // checked.
                switch (mValue) {
                    case 0:
                        p_radio01.setChecked(true);
                        break;
                    case 1:
                        p_radio02.setChecked(true);
                        break;
                    case 2:
                        p_radio03.setChecked(true);
                        break;
                    case 3:
                        p_radio06.setChecked(true);
                        break;
                    case 4:
                        p_radio05.setChecked(true);
                        break;
                }
                break;
            case 2:
                p_title.setText(c.getString(R.string.setting_53));
                p_radio01.setText(c.getString(R.string.calendar_08));
                p_radio02.setText(c.getString(R.string.calendar_09));
                // Mode 2 uses 1 and 2: a stored 2 checks radio_02, and a stored 0 checks nothing.
                switch (mValue) {
                    case 1:
                        p_radio01.setChecked(true);
                        break;
                    case 2:
                        p_radio02.setChecked(true);
                        break;
                }
                break;
            case 3:
                p_title.setText(c.getString(R.string.settings_005));
                p_radio01.setText(c.getString(R.string.title_53));
                p_radio02.setText(c.getString(R.string.title_04));
                p_radio03.setText(c.getString(R.string.title_06));
                switch (mValue) {
                    case 0:
                        p_radio01.setChecked(true);
                        break;
                    case 1:
                        p_radio02.setChecked(true);
                        break;
                    case 2:
                        p_radio03.setChecked(true);
                        break;
                }
                break;
        }
        p_radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(checkedId) {
            case R.id.radio_01:
                // Inverse of the preselection maps: in mode 2, radio_01 gives 1 and radio_02 gives
                // 2. In other modes they give 0 and 1. The remaining buttons are shown only in
                // modes 1 and 3, so they need no mode check. An unmatched id leaves mValue
                // unchanged.
                mValue = (mode == 2) ? 1 : 0;
                break;
            case R.id.radio_02:
                mValue = (mode == 2) ? 2 : 1;
                break;
            case R.id.radio_03:
                mValue = 2;
                break;
            case R.id.radio_06:
                mValue = 3;
                break;
            case R.id.radio_05:
                mValue = 4;
                break;
        }
    }

    /**
     * Returns the current value whether or not the dialog was confirmed, so callers should check
     * isDone as well.
     */
    public int getPage() {
        return mValue;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.positive:
                // Both buttons dismiss the dialog, and only the flag differs.
                isDone = true;
                dismiss();
                break;
            case R.id.negative:
                isDone = false;
                dismiss();
                break;
        }
    }

    public boolean isDone() {
        return isDone;
    }
}
