// Stands in for NCalendar (necer, com.necer.ncalendar), a month/week calendar library that no registry serves.
package com.priviria.lib.ncalendar.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.TextPaint;
import android.view.View;

import com.priviria.utils.Utils;

import org.joda.time.LocalDate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The default painter.
 * Draws the day number, a circle on the checked day, a ring on today, a dot on the days of the
 * point list and, in the place the library gives the lunar text, the name of a holiday of the
 * lists the app fills (Utils.koholidays* and Utils.holidays*, "yyyy-MM-dd" dates).
 */
public class InnerPainter implements CalendarPainter {

    private final View calendar;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Set<LocalDate> pointSet = new HashSet<>();

    private static final int COLOR_CHECKED = Color.parseColor("#5C6BC0");
    private static final int COLOR_TEXT = Color.parseColor("#212121");
    private static final int COLOR_OTHER_MONTH = Color.parseColor("#BDBDBD");
    private static final int COLOR_HOLIDAY = Color.parseColor("#E53935");

    public InnerPainter(Context context, View calendar) {
        this.calendar = calendar;
        this.density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Takes dates as "yyyy-MM-dd", with or without a time after a blank; the time is cut off.
     */
    public void setPointList(List<String> list) {
        pointSet.clear();
        for (String s : list) {
            if (TextUtils.isEmpty(s)) continue;
            pointSet.add(LocalDate.parse(s.trim().split("\\s+")[0]));
        }
        calendar.invalidate();
    }

    private boolean hasPoint(LocalDate date) {
        return pointSet.contains(date);
    }

    /**
     * The holiday name of the date, or null.
     */
    private String getHoliday(LocalDate date) {
        String key = date.toString();
        String name = find(Utils.koholidaysDate, Utils.koholidaysName, key);
        return name != null ? name : find(Utils.holidaysDate, Utils.holidaysName, key);
    }

    private static String find(List<String> dates, List<String> names, String key) {
        if (dates == null || names == null) return null;
        for (int i = 0; i < dates.size() && i < names.size(); i++)
            if (key.equals(dates.get(i))) return names.get(i);
        return null;
    }

    @Override
    public void onDrawDay(Canvas canvas, RectF rect, LocalDate date, boolean isCurrentMonth, boolean isToday, boolean isChecked) {
        String holiday = getHoliday(date);
        float cx = rect.centerX();
        float cy = rect.top + rect.height() * 0.38f;
        float radius = Math.min(rect.width(), rect.height()) * 0.30f;

        if (isChecked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR_CHECKED);
            canvas.drawCircle(cx, cy, radius, paint);
        } else if (isToday) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * density);
            paint.setColor(COLOR_CHECKED);
            canvas.drawCircle(cx, cy, radius, paint);
        }

        int color = isChecked ? Color.WHITE : !isCurrentMonth ? COLOR_OTHER_MONTH : holiday != null ? COLOR_HOLIDAY : COLOR_TEXT;
        textPaint.setColor(color);
        textPaint.setTextSize(15 * density);
        textPaint.setFakeBoldText(isToday);
        canvas.drawText(String.valueOf(date.getDayOfMonth()), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);

        if (holiday != null) {
            textPaint.setColor(isCurrentMonth ? COLOR_HOLIDAY : COLOR_OTHER_MONTH);
            textPaint.setTextSize(8 * density);
            textPaint.setFakeBoldText(false);
            CharSequence name = TextUtils.ellipsize(holiday, textPaint, rect.width() - 2 * density, TextUtils.TruncateAt.END);
            canvas.drawText(name, 0, name.length(), cx, rect.top + rect.height() * 0.80f, textPaint);
        }

        if (hasPoint(date)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isCurrentMonth ? COLOR_CHECKED : COLOR_OTHER_MONTH);
            canvas.drawCircle(cx, rect.top + rect.height() * 0.92f, 2.5f * density, paint);
        }
    }
}
