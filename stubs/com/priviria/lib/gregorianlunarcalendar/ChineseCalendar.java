// Stands in for GregorianLunarCalendar (a Gregorian/lunar date picker library), which no registry serves.
package com.priviria.lib.gregorianlunarcalendar;

import java.util.GregorianCalendar;

/**
 * A calendar set
 * from Gregorian fields (month 0-11). This stand-in does not convert lunar fields.
 */
public class ChineseCalendar extends GregorianCalendar {

    public ChineseCalendar(boolean isLunarFields, int y, int m, int d) {
        if (isLunarFields) throw new IllegalArgumentException("lunar fields are not supported");
        clear();
        set(y, m, d);
    }
}
