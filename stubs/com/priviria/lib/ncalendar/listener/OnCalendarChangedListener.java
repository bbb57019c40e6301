// Stands in for NCalendar (necer, com.necer.ncalendar), a month/week calendar library that no registry serves.
package com.priviria.lib.ncalendar.listener;

import com.priviria.lib.ncalendar.calendar.BaseCalendar;
import com.priviria.lib.ncalendar.enumeration.DateChangeBehavior;

import org.joda.time.LocalDate;

/**
 * Told of every change
 * of the checked date or of the shown page.
 */
public interface OnCalendarChangedListener {
    void onCalendarChange(BaseCalendar baseCalendar, int year, int month, LocalDate localDate, DateChangeBehavior dateChangeBehavior);
}
