// Stands in for the year view of CalendarView (huanghaibin, com.haibin.calendarview), which no registry serves.
package com.priviria.lib.yearcalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The year view. Draws the twelve months of one year, three to a row, and marks the days of the
 * scheme map. A sideways fling turns to the next or last year (1900-2100; beyond that the out of
 * range callback is told), a tap on a month or one of its days reports that year and month.
 */
public class CalendarView extends View {

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(int year, int month);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    private static final int MIN_YEAR = 1900, MAX_YEAR = 2100;

    private final GestureDetector detector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] monthNames = new DateFormatSymbols(Locale.getDefault()).getShortMonths();
    private final float density;

    private int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    private int weekStart = java.util.Calendar.SUNDAY;
    private Map<String, Calendar> scheme = new HashMap<>();
    private OnCalendarSelectListener selectListener;
    private OnYearChangeListener yearChangeListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int month = monthAt(e.getX(), e.getY());
                if (month > 0 && selectListener != null) selectListener.onCalendarSelect(year, month);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) > Math.abs(vy)) scrollToYear(year + (vx < 0 ? 1 : -1));
                return true;
            }
        });
    }

    /**
     * java.util.Calendar.SUNDAY (1) or MONDAY (2).
     */
    public void setWeekStart(int weekStart) {
        this.weekStart = weekStart;
        invalidate();
    }

    /**
     * Unlike the library's CalendarView, where this call opens its year-selection layout, this
     * stub only sets the shown year and redraws, without the 1900-2100 check of scrollToYear and
     * without telling the year change listener.
     */
    public void showYearSelectLayout(int year) {
        this.year = year;
        invalidate();
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        this.yearChangeListener = listener;
    }

    /**
     * Keys are "yyyy-MM-dd" (the values carry the same day).
     */
    public void setSchemeDate(Map<String, Calendar> map) {
        scheme = map;
        invalidate();
    }

    public void scrollToYear(int year) {
        if (year < MIN_YEAR || year > MAX_YEAR) {
            if (selectListener != null) {
                Calendar calendar = new Calendar();
                calendar.setYear(year);
                calendar.setMonth(1);
                calendar.setDay(1);
                selectListener.onCalendarOutOfRange(calendar);
            }
            return;
        }
        this.year = year;
        invalidate();
        if (yearChangeListener != null) yearChangeListener.onYearChange(year);
    }

    private int monthAt(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0) return 0;
        int col = Math.min(2, (int) (x / (getWidth() / 3f)));
        int row = Math.min(3, (int) (y / (getHeight() / 4f)));
        return row * 3 + col + 1;
    }

    private boolean hasScheme(int month, int day) {
        return scheme.containsKey(String.format(Locale.US, "%04d-%02d-%02d", year, month, day));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / 3f, cellH = getHeight() / 4f;
        java.util.Calendar today = java.util.Calendar.getInstance();
        java.util.Calendar c = java.util.Calendar.getInstance();
        for (int m = 1; m <= 12; m++) {
            float left = cellW * ((m - 1) % 3), top = cellH * ((m - 1) / 3);
            float pad = 6 * density, titleH = 22 * density;
            paint.setColor(Color.parseColor("#5C6BC0"));
            paint.setTextSize(14 * density);
            paint.setFakeBoldText(true);
            canvas.drawText(monthNames[m - 1], left + cellW / 2, top + titleH - 6 * density, paint);
            paint.setFakeBoldText(false);

            c.clear();
            c.set(year, m - 1, 1);
            int offset = (c.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
            int days = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
            float dayW = (cellW - 2 * pad) / 7f, dayH = (cellH - titleH - pad) / 6f;
            paint.setTextSize(Math.min(dayH * 0.6f, 10 * density));
            for (int d = 1; d <= days; d++) {
                int pos = offset + d - 1;
                float cx = left + pad + dayW * (pos % 7) + dayW / 2;
                float cy = top + titleH + dayH * (pos / 7) + dayH / 2;
                boolean isToday = today.get(java.util.Calendar.YEAR) == year
                        && today.get(java.util.Calendar.MONTH) == m - 1 && today.get(java.util.Calendar.DATE) == d;
                if (hasScheme(m, d)) {
                    paint.setColor(Color.parseColor("#5C6BC0"));
                    canvas.drawCircle(cx, cy, Math.min(dayW, dayH) * 0.48f, paint);
                    paint.setColor(Color.WHITE);
                } else {
                    paint.setColor(isToday ? Color.parseColor("#E53935") : Color.parseColor("#424242"));
                }
                canvas.drawText(String.valueOf(d), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
