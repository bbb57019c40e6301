package com.priviria.lib.yearcalendar;

/**
 * Stand-in for the year calendar library (huanghaibin CalendarView, not served by Maven Central):
 * a day, month 1-12.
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
