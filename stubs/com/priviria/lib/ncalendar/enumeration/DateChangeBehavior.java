// Stands in for NCalendar (necer, com.necer.ncalendar), a month/week calendar library that no registry serves.
package com.priviria.lib.ncalendar.enumeration;

/**
 * Why the checked date of
 * the calendar changed.
 */
public enum DateChangeBehavior {
    INITIALIZE, CLICK, PAGE, CLICK_PAGE, API
}
