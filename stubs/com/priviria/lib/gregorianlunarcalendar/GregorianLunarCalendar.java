// Stands in for GregorianLunarCalendar (a Gregorian/lunar date picker library), which no registry serves.
package com.priviria.lib.gregorianlunarcalendar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A date picker
 * with a year, a month and a day column. Each column shows its value between a "▲" and a "▼" that
 * step it (the day is kept within the month); every step by the user is reported to the
 * OnDateChangedListener. Only the Gregorian display is given.
 */
public class GregorianLunarCalendar extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(CalendarData calendarData);
    }

    public static class CalendarData {
        private final Calendar calendar;

        CalendarData(Calendar calendar) {
            this.calendar = calendar;
        }

        public Calendar getCalendar() {
            return calendar;
        }
    }

    private final Calendar calendar = new GregorianCalendar();
    private final TextView[] values = new TextView[3];
    private OnDateChangedListener listener;

    public GregorianLunarCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE};
        for (int i = 0; i < 3; i++) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER);
            final int field = fields[i];
            column.addView(arrow(context, "\u25B2", () -> step(field, 1)));
            values[i] = new TextView(context);
            values[i].setGravity(Gravity.CENTER);
            values[i].setTextSize(18);
            column.addView(values[i]);
            column.addView(arrow(context, "\u25BC", () -> step(field, -1)));
            addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showValues();
    }

    private TextView arrow(Context context, String text, Runnable action) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 12, 0, 12);
        t.setOnClickListener(v -> action.run());
        return t;
    }

    private void step(int field, int amount) {
        if (field == Calendar.DATE) {
            calendar.roll(Calendar.DATE, amount);
        } else {
            // add keeps the day within the new month (31 March - 1 month = 28/29 February)
            calendar.add(field, amount);
        }
        showValues();
        if (listener != null) listener.onDateChanged(new CalendarData((Calendar) calendar.clone()));
    }

    private void showValues() {
        values[0].setText(String.valueOf(calendar.get(Calendar.YEAR)));
        values[1].setText(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MONTH) + 1));
        values[2].setText(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DATE)));
    }

    /**
     * Shows the date of the calendar; only the Gregorian display is given, whatever isGregorian
     * says. The stand-in does not animate.
     */
    public void init(Calendar c, boolean isGregorian, boolean anim) {
        calendar.clear();
        calendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        showValues();
    }

    public void setTypeface(Typeface typeface) {
        for (TextView t : values) t.setTypeface(typeface);
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }
}
