// Stands in for NCalendar (necer, com.necer.ncalendar), a month/week calendar library that no registry serves.
package com.priviria.lib.ncalendar.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.priviria.lib.ncalendar.enumeration.DateChangeBehavior;
import com.priviria.lib.ncalendar.listener.OnCalendarChangedListener;
import com.priviria.lib.ncalendar.painter.CalendarPainter;
import com.priviria.lib.ncalendar.painter.InnerPainter;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendar with the
 * month / week grid on top and the child views of its layout below. Single check mode with a day
 * always checked: today at the start (INITIALIZE). Jumps (toToday, jumpMonth, jumpDate) check the
 * new day once the view has turned its page, i.e. on the next pass of the main loop, and report it
 * as API.
 */
public class Miui10Calendar extends LinearLayout {

    private final BaseCalendar grid;
    private final InnerPainter painter;
    private OnCalendarChangedListener listener;

    public Miui10Calendar(Context context) {
        this(context, null);
    }

    public Miui10Calendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        grid = new BaseCalendar(context, this);
        painter = new InnerPainter(context, grid);
        addView(grid, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        post(() -> grid.check(new LocalDate(), DateChangeBehavior.INITIALIZE));
    }

    public void setOnCalendarChangedListener(OnCalendarChangedListener listener) {
        this.listener = listener;
    }

    void notifyChanged(BaseCalendar calendar, LocalDate date, DateChangeBehavior behavior) {
        if (listener != null)
            listener.onCalendarChange(calendar, date.getYear(), date.getMonthOfYear(), date, behavior);
    }

    public CalendarPainter getCalendarPainter() {
        return painter;
    }

    public List<LocalDate> getTotalCheckedDateList() {
        List<LocalDate> list = new ArrayList<>();
        list.add(grid.getChecked());
        return list;
    }

    public void toToday() {
        jump(new LocalDate());
    }

    public void jumpMonth(int year, int month) {
        jump(new LocalDate(year, month, 1));
    }

    public void jumpDate(String date) {
        jump(LocalDate.parse(date));
    }

    private void jump(LocalDate date) {
        post(() -> grid.check(date, DateChangeBehavior.API));
    }
}
