package com.priviria.lib.ncalendar.painter;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.joda.time.LocalDate;

/**
 * Stand-in for the NCalendar library (necer, not served by Maven Central): draws one day cell of
 * the calendar grid.
 */
public interface CalendarPainter {
    void onDrawDay(Canvas canvas, RectF rect, LocalDate date, boolean isCurrentMonth, boolean isToday, boolean isChecked);
}
