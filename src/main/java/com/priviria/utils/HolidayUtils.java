/*
 * Builds the holiday string. The fixed-date entries are repeated for each year of a range around
 * the current year, and the lunar entries are added once with their own full dates.
 */
package com.priviria.utils;

import java.util.Calendar;

/**
 * The Korean public holidays (country "30" of the holiday list), built in instead of fetched:
 * "30:Name_yyyy-MM-dd:Name_yyyy-MM-dd:..." (the first part is skipped by the reader).
 */
public class HolidayUtils {

    private static final String[][] SOLAR = {
            {"01-01", "신정"}, {"03-01", "삼일절"}, {"05-05", "어린이날"}, {"06-06", "현충일"},
            {"08-15", "광복절"}, {"10-03", "개천절"}, {"10-09", "한글날"}, {"12-25", "크리스마스"}};

    // the lunar holidays and substitute days, by year
    private static final String[][] LUNAR = {
            {"2023-01-21", "설날"}, {"2023-01-22", "설날"}, {"2023-01-23", "설날"}, {"2023-01-24", "대체공휴일"},
            {"2023-05-27", "부처님 오신 날"}, {"2023-05-29", "대체공휴일"},
            {"2023-09-28", "추석"}, {"2023-09-29", "추석"}, {"2023-09-30", "추석"},
            {"2024-02-09", "설날"}, {"2024-02-10", "설날"}, {"2024-02-11", "설날"}, {"2024-02-12", "대체공휴일"},
            {"2024-05-15", "부처님 오신 날"},
            {"2024-09-16", "추석"}, {"2024-09-17", "추석"}, {"2024-09-18", "추석"},
            {"2025-01-28", "설날"}, {"2025-01-29", "설날"}, {"2025-01-30", "설날"},
            {"2025-05-05", "부처님 오신 날"}, {"2025-05-06", "대체공휴일"},
            {"2025-10-05", "추석"}, {"2025-10-06", "추석"}, {"2025-10-07", "추석"}, {"2025-10-08", "대체공휴일"},
            {"2026-02-16", "설날"}, {"2026-02-17", "설날"}, {"2026-02-18", "설날"},
            {"2026-05-24", "부처님 오신 날"}, {"2026-05-25", "대체공휴일"},
            {"2026-09-24", "추석"}, {"2026-09-25", "추석"}, {"2026-09-26", "추석"}};

    public static String getKoreaHolidays() {
        // The leading "30" has no colon before it; every entry after it starts with ':'.
        StringBuilder builder = new StringBuilder("30");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // In 2025 the range is min(2023, 2024) to max(2026, 2026), so 2023 to 2026; in 2030 it is
        // 2023 to 2031.
        for (int y = Math.min(2023, year - 1); y <= Math.max(2026, year + 1); y++) {
            // Month-day "05-05" in 2024 becomes ":" + name + "_2024-05-05".
            for (String[] day : SOLAR) builder.append(':').append(day[1]).append('_').append(y).append('-').append(day[0]);
        }
        // These dates are fixed, so only the years in LUNAR get lunar holidays, whatever the
        // current year is.
        for (String[] day : LUNAR) builder.append(':').append(day[1]).append('_').append(day[0]);
        return builder.toString();
    }
}
