/*
 * Lets the user step through years and confirm one; the caller reads the public selectedYear and
 * isOK after the dialog closes. The arrows change the year by one on a tap and by ten on a long
 * press, and tapping the year text jumps to the current year.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviria.decodiary.R;

import java.util.GregorianCalendar;

public class YearPicker extends Dialog {

    private TextView picker_year;
    /**
     * Public so the caller can read the chosen year after dismissal. isOK is set only by the
     * positive button, so any other way of closing leaves it false.
     */
    public int selectedYear;
    private Context c;
    public boolean isOK;

    public YearPicker(Context context, int year) {
        super(context, R.style.Dialog);
        this.c = context;
        this.selectedYear = year;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_yearpicker);

        picker_year = findViewById(R.id.picker_year);
        picker_year.setText(String.valueOf(selectedYear));

        initPicker();
        setClickListener();
    }

    private void initPicker() {
        ImageView left = findViewById(R.id.picker_left);
        ImageView right = findViewById(R.id.picker_right);

        left.setOnClickListener(v -> {
            selectedYear--;
            picker_year.setText(String.valueOf(selectedYear));
        });

        right.setOnClickListener(v -> {
            selectedYear++;
            picker_year.setText(String.valueOf(selectedYear));
        });

        left.setOnLongClickListener(v -> {
            selectedYear -= 10;
            picker_year.setText(String.valueOf(selectedYear));
            // Returning true consumes the long press, so the tap handler does not also fire.
            return true;
        });

        right.setOnLongClickListener(v -> {
            selectedYear += 10;
            picker_year.setText(String.valueOf(selectedYear));
            return true;
        });
    }

    private void setClickListener() {
        picker_year.setOnClickListener(v -> setToday());

        TextView negative = findViewById(R.id.negative);
        TextView positive = findViewById(R.id.positive);

        negative.setOnClickListener(v -> dismiss());
        positive.setOnClickListener(v -> {
            isOK = true;
            dismiss();
        });
    }

    /**
     * Uses the default calendar and time zone, and updates the text and selectedYear together so
     * the display matches the value read later.
     */
    private void setToday() {
        int year = new GregorianCalendar().get(GregorianCalendar.YEAR);
        picker_year.setText(String.valueOf(year));
        selectedYear = year;
    }
}
