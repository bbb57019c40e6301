package com.priviria.lib.ncalendar.listener;

import com.priviria.lib.ncalendar.calendar.BaseCalendar;
import com.priviria.lib.ncalendar.enumeration.DateChangeBehavior;

import org.joda.time.LocalDate;

/**
 * Stand-in for the NCalendar library (necer, not served by Maven Central): told of every change
 * of the checked date or of the shown page.
 */
public interface OnCalendarChangedListener {
    void onCalendarChange(BaseCalendar baseCalendar, int year, int month, LocalDate localDate, DateChangeBehavior dateChangeBehavior);
}
