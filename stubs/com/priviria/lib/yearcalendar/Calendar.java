// Stands in for the year view of CalendarView (huanghaibin, com.haibin.calendarview), which no registry serves.
package com.priviria.lib.yearcalendar;

/**
 * A day, month 1-12.
 */
public class Calendar {

    private int year;
    private int month;
    private int day;

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
