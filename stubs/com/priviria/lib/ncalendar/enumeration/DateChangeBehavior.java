package com.priviria.lib.ncalendar.enumeration;

/**
 * Stand-in for the NCalendar library (necer, not served by Maven Central): why the checked date of
 * the calendar changed.
 */
public enum DateChangeBehavior {
    INITIALIZE, CLICK, PAGE, CLICK_PAGE, API
}
