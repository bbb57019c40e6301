/*
 * Lets the user choose a year and month and exposes the choice through the public fields
 * selectedYear, selectedMonth and isOK. Month cells are TextViews inside LinearLayout rows under
 * month_picker_content. Each cell is tagged with its month number as digits, which is matched
 * against String.valueOf of a 1-based month. That tag drives the cell's label, the initial
 * highlight and the parsed selectedMonth. Arrow buttons step the year, and tapping the year label
 * jumps to the current month.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.utils.DateUtils;
import com.priviria.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonthPicker extends Dialog {

    private Context c;
    private TextView picker_ym;
    private LinearLayout root;

    /**
     * The month is 1-based: setToday stores Calendar.MONTH plus one, so March is 3.
     */
    public int selectedYear;
    public int selectedMonth;
    /**
     * This string form is used only to find the initially highlighted cell; if no tag equals it,
     * nothing is highlighted but selectedMonth keeps the constructor value.
     */
    private String mMonth;
    /**
     * True only after the positive button; dismissing any other way leaves it false.
     */
    public boolean isOK;

    public MonthPicker(Context context, int year, int month) {
        super(context, R.style.Dialog);
        this.c = context;
        this.selectedYear = year;
        this.selectedMonth = month;
        this.mMonth = String.valueOf(month);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_monthpicker);

        picker_ym = findViewById(R.id.picker_ym);
        picker_ym.setText(String.valueOf(selectedYear));

        initNumber();
        initPicker();
        setClickListener();
    }

    private void initNumber() {
        TextView month1 = findViewById(R.id.month1);
        TextView month2 = findViewById(R.id.month2);
        TextView month3 = findViewById(R.id.month3);
        TextView month4 = findViewById(R.id.month4);
        TextView month5 = findViewById(R.id.month5);
        TextView month6 = findViewById(R.id.month6);
        TextView month7 = findViewById(R.id.month7);
        TextView month8 = findViewById(R.id.month8);
        TextView month9 = findViewById(R.id.month9);
        TextView month10 = findViewById(R.id.month10);
        TextView month11 = findViewById(R.id.month11);
        TextView month12 = findViewById(R.id.month12);
        TextView[] months = { month1, month2, month3, month4, month5, month6,
                month7, month8, month9, month10, month11, month12 };

        // Outside Korean and Japanese, date formats 3 and 4 shrink every label to 15sp; format 4
        // is the default when the preference is unset.
        if (!Utils.language.equals("ko") && !Utils.language.equals("ja")) {
            int dateFormat = Utils.pref.getInt("date_format", 4);
            if (dateFormat == 3 || dateFormat == 4) {
                for (int i = 0; i < months.length; i++) {
                    months[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
            }
        }

        for (int i = 0; i < months.length; i++) {
            // Each label is built from the cell's tag through DateUtils.format5, so every month
            // cell must carry a tag.
            months[i].setText(DateUtils.format5(months[i].getTag().toString()));
        }
    }

    private void initPicker() {
        root = findViewById(R.id.month_picker_content);
        int rootChildCount = root.getChildCount();

        // The label lets the first matching cell end both loops at once; children that are not
        // LinearLayout rows, or are not TextViews, are skipped.
        root:
        for (int i = 0; i < rootChildCount; i++) {
            View view1 = root.getChildAt(i);
            if (view1 instanceof LinearLayout) {
                LinearLayout monthChild1 = (LinearLayout) view1;
                int monthChild1Count = monthChild1.getChildCount();
                for (int j = 0; j < monthChild1Count; j++) {
                    View view2 = monthChild1.getChildAt(j);
                    if (view2 instanceof TextView) {
                        TextView textView = (TextView) view2;
                        if (textView.getTag().toString().equals(mMonth)) {
                            textView.setSelected(true);
                            break root;
                        }
                    }
                }
            }
        }

        // 공통 리스너 설정
        int rootSecondChildCount = root.getChildCount();
        for (int i = 0; i < rootSecondChildCount; i++) {
            View view1 = root.getChildAt(i);
            if (view1 instanceof LinearLayout) {
                LinearLayout monthChild1 = (LinearLayout) view1;
                int monthChild1Count = monthChild1.getChildCount();
                for (int j = 0; j < monthChild1Count; j++) {
                    View view2 = monthChild1.getChildAt(j);
                    if (view2 instanceof TextView) {
                        // Every cell gets the same listener, which clears the highlight on all
                        // cells before highlighting the tapped one, so at most one stays selected.
                        view2.setOnClickListener(view -> {
                            Utils.playAnimateButton(view);
                            int rootCount = root.getChildCount();
                            for (int k = 0; k < rootCount; k++) {
                                View view3 = root.getChildAt(k);
                                if (view3 instanceof LinearLayout) {
                                    LinearLayout monthChild2 = (LinearLayout) view3;
                                    int monthChild2Count = monthChild2.getChildCount();
                                    for (int l = 0; l < monthChild2Count; l++) {
                                        View view4 = monthChild2.getChildAt(l);
                                        if (view4 instanceof TextView) {
                                            TextView textView = (TextView) view4;
                                            if (textView.isSelected()) {
                                                textView.setSelected(false);
                                            }
                                        }
                                    }
                                }
                            }
                            TextView select = (TextView) view;
                            select.setSelected(true);
                            // The tapped cell's tag becomes the month; for example, a tag of "7"
                            // sets selectedMonth to 7.
                            selectedMonth = Integer.parseInt(select.getTag().toString());
                        });
                    }
                }
            }
        }

        ImageButton picker_left = findViewById(R.id.picker_left);
        ImageButton picker_right = findViewById(R.id.picker_right);
        // The year moves by one per tap and by ten per long press, with no bounds, so it can pass
        // zero or go negative.
        picker_left.setOnClickListener(view -> {
            selectedYear -= 1;
            picker_ym.setText(String.valueOf(selectedYear));
        });
        picker_right.setOnClickListener(view -> {
            selectedYear += 1;
            picker_ym.setText(String.valueOf(selectedYear));
        });
        picker_left.setOnLongClickListener(view -> {
            selectedYear -= 10;
            picker_ym.setText(String.valueOf(selectedYear));
            // Returning true consumes the long press, so the click listener does not also change
            // the year by one.
            return true;
        });
        picker_right.setOnLongClickListener(view -> {
            selectedYear += 10;
            picker_ym.setText(String.valueOf(selectedYear));
            return true;
        });

    }

    private void setClickListener() {

        // Tapping the year label resets the picker to the current year and month.
        picker_ym.setOnClickListener(
                view -> setToday()
        );

        TextView negative = findViewById(R.id.negative);
        TextView positive = findViewById(R.id.positive);

        negative.setOnClickListener(
                view -> {
                    dismiss();
                }
        );

        positive.setOnClickListener(
                view -> {
                    isOK = true;
                    dismiss();
                }
        );

    }

    /**
     * Reads the device calendar, then shows and stores the current year. It walks every cell once,
     * highlighting the one whose tag equals the current month and clearing the rest. For example,
     * in December Calendar.MONTH is 11, so the month is 11 + 1 = 12 and only the cell tagged "12"
     * stays selected.
     */
    private void setToday() {
        Calendar calendar = new GregorianCalendar();

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to match the tags.
        int month = calendar.get(Calendar.MONTH) + 1;

        picker_ym.setText(calendar.get(Calendar.YEAR) + "");
        selectedYear = year;

        // 이번 달만 선택하고 나머지는 선택 해제
        String strMonth = String.valueOf(month);
        int rootCount = root.getChildCount();
        for (int k = 0; k < rootCount; k++) {
            View view1 = root.getChildAt(k);
            if (view1 instanceof LinearLayout) {
                LinearLayout monthChild1 = (LinearLayout) view1;
                int monthChild1Count = monthChild1.getChildCount();
                for (int l = 0; l < monthChild1Count; l++) {
                    View view2 = monthChild1.getChildAt(l);
                    if (view2 instanceof TextView) {
                        TextView textView = (TextView) view2;
                        String monthTag = textView.getTag().toString();
                        if (monthTag.equals(strMonth)) {
                            Utils.playAnimateButton(textView);
                            textView.setSelected(true);
                            selectedMonth = Integer.parseInt(monthTag);
                        } else if (textView.isSelected()) {
                            textView.setSelected(false);
                        }
                    }
                }
            }
        }
    }

}
