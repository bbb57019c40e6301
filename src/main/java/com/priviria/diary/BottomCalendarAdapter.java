/*
 * Builds the date strings for a month grid and renders each cell, graying days from neighbouring
 * months, marking today and highlighting the selected date. refreshDays fills the static items
 * list with whole weeks of yyyy-MM-dd strings, starting at the week containing the 1st and aligned
 * to the user's first day of week. getView derives each cell's day number and color from that list
 * and firstDay. setSelected moves the highlight from the previously selected cell to a new one,
 * restoring the old text color from the tag getView stored.
 */
package com.priviria.diary;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BottomCalendarAdapter extends BaseAdapter {

    private Context c;
    private Calendar month;
    /**
     * After refreshDays this holds day 1 of the previous month, because getMaxP moves it there.
     */
    private Calendar pmonth ; // calendar instance for previous month
	/**
	 * calendar instance for previous month for getting complete view
	 */

    public static ArrayList<String> items = new ArrayList<>();
	// holds days of the month

	private int firstDay;
	/**
	 * Preference value in Calendar.DAY_OF_WEEK numbering, default 1, which is Calendar.SUNDAY.
	 */
	private int firstWeek;

	private DateFormat df_yyyyMMdd;

	/**
	 * Uses the same format as the items, so today is found by plain string equality.
	 */
	private String today;

	public BottomCalendarAdapter(Context c, Calendar monthCalendar) {

        this.c = c;
		this.month = monthCalendar;
		// Day 1 lets refreshDays read the weekday of the 1st and lets getMaxP step back a month
		// without day overflow.
		month.set(Calendar.DAY_OF_MONTH, 1);

        firstWeek = Utils.pref.getInt("FirstDayOfWeek", 1);
        this.month.setFirstDayOfWeek(firstWeek);
        
        df_yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        today = df_yyyyMMdd.format(Calendar.getInstance().getTime());
		refreshDays();

	}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

	// create a new view for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    PagerCalendarHolder holder;
		View rowView = convertView;

		if (convertView == null) {
            // is null

            int itemDimen = c.getResources().getDimensionPixelSize(R.dimen.dimen_42);
            rowView = LayoutInflater.from(c).inflate(R.layout.deco_bottom_calendar_item,  parent, false); //does not attach to root.
            rowView.setLayoutParams(new AbsListView.LayoutParams(itemDimen, itemDimen));

            holder = new PagerCalendarHolder();
            holder.dayView = rowView.findViewById(R.id.pager_calendar_date);
            holder.todayView = rowView.findViewById(R.id.pager_calendar_today);

            rowView.setTag(holder);
        } else{

	        // is not null
            holder = (PagerCalendarHolder)convertView.getTag();
        }

		String date = items.get(position);

		// Strips leading zeros from the day part, so a string ending in -05 shows 5.
		String dayOfMonth = date.split("-")[2].replaceFirst("^0*", "");
		// Cells before firstDay whose day is above 1 come from the previous month.
		if (Integer.parseInt(dayOfMonth) > 1 && position < firstDay) {
		    // 이달 1일 이전 날짜는 회색 표시
            String color = "#CCCCCC";
            if (Utils.isDarkTheme(c)) color = "#898989";

			holder.dayView.setTextColor(Color.parseColor(color));
            holder.dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // The tag keeps the normal color so setSelected can restore it when this cell loses
            // the highlight.
            holder.dayView.setTag(color);
		}
		else if(Integer.parseInt(dayOfMonth) < 7 && position > 28){
		    // 이달 말일 이후 날짜는 회색 표시
            String color = "#CCCCCC";
            // Days below 7 past position 28 come from the next month, since the current month's
            // days that late in the grid are 29 or higher.
            if (Utils.isDarkTheme(c)) color = "#898989";

            holder.dayView.setTextColor(Color.parseColor(color));
            holder.dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.dayView.setTag(color);
		}
		else {
            String color = "#333333";
            if (Utils.isDarkTheme(c)) color = "#E2E2E2";

            holder.dayView.setTextColor(Color.parseColor(color));
            holder.dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.dayView.setTag(color);
        }

		holder.dayView.setText(dayOfMonth);

        // create date string for comparison
        rowView.setBackgroundResource(0);

        String day = date;
        if(day.length()==1) day = "0" + day;
        if (day.length() > 0 && day.equals(today)){
        	// 오늘은 동그라미 표시(단, 선택한 날과 겹칠 경우에는 선택한 날 표시가 우선)
            holder.todayView.setVisibility(View.VISIBLE);
        }
        else{
            holder.todayView.setVisibility(View.INVISIBLE);
        }
        // The background was cleared above because rows are recycled, so only the cell matching
        // the selected date is highlighted again.
        if (!TextUtils.isEmpty(BottomPager.selectedDate)){
            // Selecting during bind also records the row in prevView, so the next tap can restore it.
            if (day.length() > 0 && day.equals(BottomPager.selectedDate)) setSelected(rowView); // date 와 BottomPager.selectedDate가 같다면 하이라이트
        }

		return rowView;
	}

	private class PagerCalendarHolder {
	    TextView dayView;
        ImageView todayView;
    }

	private View prevView;
	
	public void setSelected(View v) {

		Utils.playAnimateButton(v);

        if (prevView != null) {

        	// 이전 선택 view 가 null 이 아니면 원상복귀
			prevView.setBackgroundResource(0);

			// text 색상 변경(기존 색상 유지)
		    for (int i = 0; i < ((ViewGroup)prevView).getChildCount(); i++) {
				View view = ((ViewGroup) prevView).getChildAt(i);
				if (view instanceof TextView) {
                    // Restores the normal color that getView stored in the tag.
                    String color = (String)view.getTag();
                    ((TextView) view).setTextColor(Color.parseColor(color));
                }
                if (view instanceof ImageView) {
                    view.setBackgroundResource(R.drawable.oval_red);
                }
			}
		}

		v.setBackgroundResource(R.drawable.oval_accent);

		// text 색상 변경(강조 색상)
        for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
            View view = ((ViewGroup)v).getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(ContextCompat.getColor(c, R.color.white_black));
            }
            if (view instanceof ImageView) {
                view.setBackgroundResource(R.drawable.oval_white_black);
            }
        }

		// Kept so the next call can undo this highlight.
		prevView = v;

	}

	public void refreshDays() {

		// items is static, so every adapter instance shares it, and refreshing one replaces the
		// dates any other shows.
		items.clear();

		pmonth = (Calendar) month.clone();

        // Column of the 1st, from 1 to 7, counted from firstWeek: with firstWeek 1 and the 1st on
        // a Wednesday (DAY_OF_WEEK 4) this gives 4, putting the 1st at index 3.
        firstDay = (pmonth.get(Calendar.DAY_OF_WEEK) - firstWeek + 1);
        if (firstDay < 1) firstDay += 7;
	
		// Cell count is the number of weeks the month touches times seven.
		int max = pmonth.getActualMaximum(Calendar.WEEK_OF_MONTH) * 7;
        // getMaxP moves pmonth to the previous month, so the clone below is taken only after this
        // call; a previous month of 30 days with firstDay 4 gives 27.
        int maxP = getMaxP() - (firstDay - 1);

        Calendar calendar = (Calendar) pmonth.clone();
        // First previous-month day to show: day 28 in the example, so indexes 0 to 2 hold days 28
        // to 30 and index 3 holds the 1st.
        calendar.set(Calendar.DAY_OF_MONTH, (maxP+1));

        int lastDay = (calendar.get(Calendar.DAY_OF_WEEK) - firstWeek + 1);
        if (lastDay < 1) lastDay += 7;

        // Steps back to the start of that week; when the day already falls on firstWeek, lastDay
        // is 1 and nothing moves.
        calendar.add(Calendar.DATE, -(lastDay) + 1);

		for (int n = 0; n < max; n++) {

			// DAY 채우기
			String itemString = df_yyyyMMdd.format(calendar.getTime());

            // Advancing after formatting makes the first string the grid's starting date.
            calendar.add(Calendar.DATE, 1);
            items.add(itemString);
		}
	}

	private int getMaxP() {

		// January wraps to the last month of the previous year; every other month steps back by
		// one.
		if (month.get(Calendar.MONTH)== month.getActualMinimum(Calendar.MONTH)) {
			pmonth.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
		} else {
			pmonth.set(Calendar.MONTH, month.get(Calendar.MONTH)-1);
		}

		// Day count of that previous month, read with its own year, so February gives 28 or 29.
		return pmonth.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
}
