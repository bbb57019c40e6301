// Stands in for NCalendar (necer, com.necer.ncalendar), a month/week calendar library that no registry serves.
package com.priviria.lib.ncalendar.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.priviria.lib.ncalendar.enumeration.DateChangeBehavior;
import com.priviria.lib.ncalendar.painter.CalendarPainter;

import org.joda.time.LocalDate;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * The month / week
 * calendar. One view draws a week-day header and either the six weeks around the shown month or
 * the single week of the checked day. A tap checks a day (a day of the next or last month turns the
 * page), a sideways fling turns the page (the checked day becomes today when it lies on the new
 * page, else the first day of the month / the same week day), an upward fling folds the month into
 * its week and a downward one unfolds it. Sunday starts the week.
 */
public class BaseCalendar extends View {

    private final Miui10Calendar owner;
    private final GestureDetector detector;
    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] weekNames;
    private final float density;

    private LocalDate checked = new LocalDate();
    private LocalDate month = checked.withDayOfMonth(1);
    private boolean weekMode;

    BaseCalendar(Context context, Miui10Calendar owner) {
        super(context);
        this.owner = owner;
        density = context.getResources().getDisplayMetrics().density;
        String[] shortNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        weekNames = new String[7];
        for (int i = 0; i < 7; i++) weekNames[i] = shortNames[i + 1];
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setTextSize(12 * density);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                LocalDate date = dateAt(e.getX(), e.getY());
                if (date != null) click(date);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) > Math.abs(vy)) page(vx < 0 ? 1 : -1);
                else setWeekMode(vy < 0);
                return true;
            }
        });
    }

    private float headerHeight() {
        return 24 * density;
    }

    private float rowHeight() {
        return 52 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = weekMode ? 1 : 6;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (headerHeight() + rows * rowHeight()));
    }

    private LocalDate firstShown() {
        LocalDate start = weekMode ? checked : month;
        // joda: Monday 1 .. Sunday 7; the grid starts on Sunday
        return start.minusDays(start.getDayOfWeek() % 7);
    }

    private LocalDate dateAt(float x, float y) {
        if (y < headerHeight() || getWidth() == 0) return null;
        int col = Math.min(6, (int) (x / (getWidth() / 7f)));
        int row = (int) ((y - headerHeight()) / rowHeight());
        if (row >= (weekMode ? 1 : 6)) return null;
        return firstShown().plusDays(row * 7 + col);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / 7f;
        for (int i = 0; i < 7; i++) {
            headerPaint.setColor(i == 0 ? Color.parseColor("#E53935") : Color.parseColor("#757575"));
            canvas.drawText(weekNames[i], cellW * i + cellW / 2, headerHeight() * 0.7f, headerPaint);
        }
        CalendarPainter painter = owner.getCalendarPainter();
        LocalDate first = firstShown();
        LocalDate today = new LocalDate();
        int rows = weekMode ? 1 : 6;
        RectF rect = new RectF();
        for (int i = 0; i < rows * 7; i++) {
            LocalDate date = first.plusDays(i);
            rect.set(cellW * (i % 7), headerHeight() + rowHeight() * (i / 7),
                    cellW * (i % 7 + 1), headerHeight() + rowHeight() * (i / 7 + 1));
            boolean inMonth = weekMode || date.getMonthOfYear() == month.getMonthOfYear();
            painter.onDrawDay(canvas, rect, date, inMonth, date.equals(today), date.equals(checked));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void click(LocalDate date) {
        boolean samePage = weekMode || date.getMonthOfYear() == month.getMonthOfYear();
        check(date, samePage ? DateChangeBehavior.CLICK : DateChangeBehavior.CLICK_PAGE);
    }

    private void page(int step) {
        LocalDate date;
        if (weekMode) {
            date = checked.plusWeeks(step);
        } else {
            LocalDate first = month.plusMonths(step);
            LocalDate today = new LocalDate();
            date = today.withDayOfMonth(1).equals(first) ? today : first;
        }
        check(date, DateChangeBehavior.PAGE);
    }

    private void setWeekMode(boolean week) {
        if (weekMode == week) return;
        weekMode = week;
        requestLayout();
        invalidate();
    }

    void check(LocalDate date, DateChangeBehavior behavior) {
        checked = date;
        month = date.withDayOfMonth(1);
        invalidate();
        owner.notifyChanged(this, checked, behavior);
    }

    LocalDate getChecked() {
        return checked;
    }
}
