// Stands in for NCalendar (necer, com.necer.ncalendar), a month/week calendar library that no registry serves.
package com.priviria.lib.ncalendar.painter;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.joda.time.LocalDate;

/**
 * Draws one day cell of
 * the calendar grid.
 */
public interface CalendarPainter {
    void onDrawDay(Canvas canvas, RectF rect, LocalDate date, boolean isCurrentMonth, boolean isToday, boolean isChecked);
}
