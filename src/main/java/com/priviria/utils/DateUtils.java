package com.priviria.utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date labels in the user's date_format (Utils.dateFormat: 0 y/m/d, 1 m/d/y, 2 d/m/y,
 * 3 "MMM d, yyyy", 4 "d MMM yyyy"); Korean and Japanese always put the year first.
 */
public class DateUtils {

    private static int order() {
        return Utils.isKoJaLanguage() ? 0 : Utils.dateFormat;
    }

    private static String monthName(int month0) {
        return new DateFormatSymbols(Locale.US).getShortMonths()[month0];
    }

    /**
     * Tokens: %yy% year, %mm% two-digit month, %m% month, %dd% two-digit day, %d% day,
     * %MM% short month name of the locale.
     */
    public static String format(Calendar c, String pattern, Locale locale) {
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        return pattern.replace("%yy%", String.valueOf(y))
                .replace("%mm%", Utils.doubleString(m))
                .replace("%dd%", Utils.doubleString(d))
                .replace("%MM%", new DateFormatSymbols(locale).getShortMonths()[m - 1])
                .replace("%m%", String.valueOf(m))
                .replace("%d%", String.valueOf(d));
    }

    // year-month title, month 1..12 ("5" or "05")
    public static String format(String year, String month) {
        int m = Integer.parseInt(month.trim());
        switch (Utils.language) {
            case "ko":
                return year + "년 " + m + "월";
            case "ja":
                return year + "年" + m + "月";
        }
        switch (Utils.dateFormat) {
            case 0:
                return year + "." + Utils.doubleString(m);
            case 3:
            case 4:
                return monthName(m - 1) + " " + year;
            default:
                return Utils.doubleString(m) + "." + year;
        }
    }

    public static String format(int year, int month) {
        return format(String.valueOf(year), String.valueOf(month));
    }

    // month0 is 0-based
    public static String format(int y, int month0, int d, String sep, boolean isYear, boolean isWeek) {
        Calendar c = new GregorianCalendar(y, month0, d);
        String mm = Utils.doubleString(month0 + 1), dd = Utils.doubleString(d);
        String result;
        switch (order()) {
            case 0:
                result = (isYear ? y + sep : "") + mm + sep + dd;
                break;
            case 1:
                result = mm + sep + dd + (isYear ? sep + y : "");
                break;
            case 2:
                result = dd + sep + mm + (isYear ? sep + y : "");
                break;
            case 3:
                result = monthName(month0) + " " + d + (isYear ? ", " + y : "");
                break;
            default:
                result = d + " " + monthName(month0) + (isYear ? " " + y : "");
                break;
        }
        if (isWeek) {
            Locale l = Utils.isKoJaLanguage() ? new Locale(Utils.language) : Locale.US;
            result += " " + new SimpleDateFormat("EEE", l).format(c.getTime());
        }
        return result;
    }

    // "HH:mm" -> "hh:mm am|pm"
    public static String format12hour(String time) {
        return Utils.convert12hour(time);
    }

    // a day "yyyy-MM-dd" with its weekday
    public static String format2(String ymd) {
        return format2(ymd, ".", true, false, true);
    }

    /**
     * dateTime "yyyy-MM-dd[ HH:mm[:ss]]"; isTime appends "HH:mm" (or the 12 hour form unless
     * note_timestamp_24), isWeek the weekday. Text that is no date is returned as it is.
     */
    public static String format2(String dateTime, String sep, boolean isYear, boolean isTime, boolean isWeek) {
        try {
            String[] split = dateTime.trim().split("\\s+");
            String[] ymd = split[0].split("-");
            String result = format(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]), sep, isYear, isWeek);
            if (isTime && split.length > 1) {
                String[] hms = split[1].split(":");
                String hm = hms[0] + ":" + hms[1];
                result += " " + (Utils.pref.getBoolean("note_timestamp_24", false) ? hm : format12hour(hm));
            }
            return result;
        } catch (RuntimeException e) {
            return dateTime;
        }
    }

    // last sync time "yyyy-MM-dd HH:mm:ss" as date and time
    public static String format3(String syncTime) {
        return format2(syncTime, ".", true, true, false);
    }

    // month title of the editor's calendar
    public static String format4(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    // a month label, month 1..12
    public static String format5(String month) {
        int m = Integer.parseInt(month.trim());
        switch (Utils.language) {
            case "ko":
                return m + "월";
            case "ja":
                return m + "月";
        }
        if (Utils.dateFormat == 3 || Utils.dateFormat == 4) return monthName(m - 1);
        return Utils.doubleString(m);
    }

    // month and day of "yyyy-MM-dd"
    public static String format8(String date, String sep) {
        String[] ymd = date.trim().split("\\s+")[0].split("-");
        return format(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]), sep, false, false);
    }

    // the label of a day "yyyy-MM-dd" in the calendar list header: none of its own, so that the
    // holiday lists fill it (CalendarListAdapter.getWeekHoliday)
    public static String format9(String date) {
        return "";
    }
}
