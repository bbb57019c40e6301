package com.priviria.lib.gregorianlunarcalendar;

import java.util.GregorianCalendar;

/**
 * Stand-in for the GregorianLunarCalendar library (not served by Maven Central): a calendar set
 * from Gregorian fields (month 0-11). This stand-in does not convert lunar fields.
 */
public class ChineseCalendar extends GregorianCalendar {

    public ChineseCalendar(boolean isLunarFields, int y, int m, int d) {
        if (isLunarFields) throw new IllegalArgumentException("lunar fields are not supported");
        clear();
        set(y, m, d);
    }
}
