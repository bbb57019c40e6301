/*
 * Shows a whole year as a calendar, marks the days that have entries, and returns the tapped month
 * to the caller. On creation it reads the sort settings, the start year and a saved folder filter.
 * It then turns the dated strings from the database into marked days on the calendar view. The
 * filter is held in multipleFolderIDs, saved to preferences as one joined string, and edited
 * through a folder dialog whose buttons rebuild the marks.
 */
package com.priviria.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.YearPicker;
import com.priviria.dialog.sfolderdialog.SFolderDialog;
import com.priviria.lib.yearcalendar.CalendarView;
import com.priviria.sqlite.table.Folder;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YearCalendarActivity extends BaseActivity implements
		CalendarView.OnCalendarSelectListener,
		CalendarView.OnYearChangeListener {
	private TextView mTextYear;
	private CalendarView mCalendarView;

	/**
	 * Sort field and direction, passed unchanged to the database queries; both default to 0 when
	 * the intent lacks them.
	 */
	private int mSortBy, mOrderBy;

	/**
	 * Folder IDs used as the filter; an empty list means no filter, so every point is marked.
	 */
	private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();
	private SFolderDialog sDialog;
	private TextView folder_count;
	private ImageView folder_color;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_year_activity);

		findViews();

		initUI();

		setCalendarPoint();

		backPressedCallback();
	}

	private void findViews() {
		mCalendarView = findViewById(R.id.yearCalendar);
		mTextYear = findViewById(R.id.calendar_year);
		folder_color = findViewById(R.id.folder_color);
		folder_count = findViewById(R.id.folder_count);
	}

	
	private void initUI() {
		Intent intent = getIntent();
		// Must run before setFolderColor and setCalendarPoint, which both read the restored
		// filter.
		multipleFolderIDs = initMultipleFolderIDs();
		mSortBy = intent.getIntExtra("mSortBy", 0);
		mOrderBy = intent.getIntExtra("mOrderBy", 0);

		int selectedYear = intent.getIntExtra("selectedYear", Calendar.getInstance().get(Calendar.YEAR));
		mTextYear.setText(String.valueOf(selectedYear));
		// Falls back to 1 when no first-day-of-week preference is saved.
		mCalendarView.setWeekStart(Utils.pref.getInt("FirstDayOfWeek", 1));
		mCalendarView.showYearSelectLayout(selectedYear);

		mCalendarView.setOnCalendarSelectListener(this);
		mCalendarView.setOnYearChangeListener(this);

		setFolderColor();

	}

	protected void setCalendarPoint() {
		Map<String, com.priviria.lib.yearcalendar.Calendar> map = getSchemeCalendar();
		mCalendarView.setSchemeDate(map);
	}

	/**
	 * Only the first whitespace-separated token of each string is used, split on dashes into year,
	 * month and day. For example "2020-03-05 10:30" marks 5 March 2020 under the key "2020-03-05".
	 * Several entries on one day overwrite the same map slot, so each day is marked once.
	 */
	private Map<String, com.priviria.lib.yearcalendar.Calendar> getSchemeCalendar() {
		Map<String, com.priviria.lib.yearcalendar.Calendar> map = new HashMap<>();
		List<String> mList;
		if(multipleFolderIDs.isEmpty()) {
			mList = Utils.db.getAllPointList(mSortBy, mOrderBy);
		}else {
			mList = Utils.db.getAllPointListByFolderList(mSortBy, mOrderBy, multipleFolderIDs);
		}


		for (String dateString : mList) {
			com.priviria.lib.yearcalendar.Calendar calendar = new com.priviria.lib.yearcalendar.Calendar();
			String[] dateTimeString = dateString.split("\\s+");
			String[] date = dateTimeString[0].split("-");
			calendar.setYear(Integer.parseInt(date[0]));
			calendar.setMonth(Integer.parseInt(date[1]));
			calendar.setDay(Integer.parseInt(date[2]));

			map.put(dateTimeString[0], calendar);
		}
		return map;
	}

	/**
	 * Reads the string written by saveMultipleFolderIDs, splitting on the same separator, and
	 * drops IDs whose folder no longer exists in the database.
	 */
	private ArrayList<Integer> initMultipleFolderIDs() {
		ArrayList<Integer> folderList = new ArrayList<>();

		String value = Utils.pref.getString("CalendarFolderIDs", "");

		if (!TextUtils.isEmpty(value)) {
			String[] folderIDs = value.split("\u2015");

			for (String folderID : folderIDs) {
				int fID = Integer.parseInt(folderID);

				if (Utils.db.getFolder(fID) != null)
					folderList.add(fID);
			}
		}

		return folderList;
	}

	/**
	 * Puts the separator only between items, so [3, 7] gives 3, separator, 7. An empty list saves
	 * an empty string, which initMultipleFolderIDs reads back as no filter.
	 */
	private void saveMultipleFolderIDs(ArrayList<Integer> folderIDs) {
		StringBuilder sb = new StringBuilder();

		int idx = 0;
		for (int folderID : folderIDs) {
			if (idx > 0) sb.append("\u2015");
			sb.append(folderID);
			idx++;
		}

		Utils.savePrefs("CalendarFolderIDs", sb.toString());
	}

	/**
	 * With a filter, the icon is tinted with the first folder's color and the count shows how many
	 * folders are selected. Without one, the default icon returns and the count is blank.
	 */
	private void setFolderColor() {
		if (!multipleFolderIDs.isEmpty()) {
			Folder f = Utils.db.getFolder(multipleFolderIDs.get(0).intValue());
			folder_color.setImageResource(R.drawable.oval_primary);
			folder_color.setColorFilter(Color.parseColor(f.getColor()), PorterDuff.Mode.SRC_IN);
			folder_count.setText(Integer.toString(multipleFolderIDs.size()));
		} else {
			folder_color.setImageResource(R.drawable.ic_category_color);
			folder_color.clearColorFilter();
			folder_count.setText("");
		}
	}


	@Override
	public void onYearChange(int year) {
		mTextYear.setText(String.valueOf(year));
	}


	@Override
	public void onCalendarOutOfRange(com.priviria.lib.yearcalendar.Calendar calendar) {
	}

	/**
	 * Reuses the launching intent, so its extras, such as the sort settings, go back together with
	 * the chosen year and month.
	 */
	@Override
	public void onCalendarSelect(int year, int month) {
		Intent intent = getIntent();
		intent.putExtra("selectedYear", year);
		intent.putExtra("selectedMonth", month);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void toolbar(View v) {
		int id = v.getId();
		if (id == R.id.folder_color) {
			sDialog = new SFolderDialog(this, getString(R.string.memo_127), getString(R.string.dialog_16), getString(R.string.dialog_15), doNotSelectFolderClickListener, selectFolderClickListener, multipleFolderIDs);
			sDialog.show();
		} else if (id == R.id.toolbar_title) {
			// The year label supplies the picker's starting year, so it must always hold a plain
			// integer.
			int beforeYear = Integer.parseInt(mTextYear.getText().toString());

			YearPicker yearPicker = new YearPicker(this, beforeYear);
			yearPicker.setOnDismissListener (dialog1 -> {
				int selectedYear = yearPicker.selectedYear;

				if(!yearPicker.isOK || beforeYear == selectedYear) return;

				// Only years from 1900 to 2100 scroll the calendar; other years show a toast and
				// leave the view as it is.
				if (!(selectedYear < 1900 || selectedYear > 2100)) {
					mTextYear.setText(String.valueOf(selectedYear));
					mCalendarView.scrollToYear(selectedYear);
				} else Utils.showToast(YearCalendarActivity.this, getString(R.string.N_disabledString));

			});
			yearPicker.show();
		} else if (id == R.id.toolbar_month) {
			finish();
		}
	}


	/**
	 * Clears the filter only when one is set, wiping the saved preference and refreshing the icon
	 * and marks; the dialog closes either way.
	 */
	private final View.OnClickListener doNotSelectFolderClickListener = v -> {
		if (!multipleFolderIDs.isEmpty()) {
			multipleFolderIDs = new ArrayList<>();
			Utils.savePrefs("CalendarFolderIDs", "");
			setFolderColor();
			updateSchemeDate();
		}

		sDialog.dismiss();
	};

	/**
	 * An empty selection is refused with a toast and the dialog stays open.
	 */
	private final View.OnClickListener selectFolderClickListener = v -> {
		if (sDialog.getSelectedCount() == 0) {
			Utils.showToast(YearCalendarActivity.this, getString(R.string.memo_077));
			return;
		}

		// Keeps the old selection so that the rebuilt list can be compared with it.
		ArrayList<Integer> beforeSelectedIDs = (ArrayList<Integer>) multipleFolderIDs.clone();
		multipleFolderIDs = new ArrayList<>();

		SparseBooleanArray s = sDialog.getSelectedIds();

		for (int i = 0; i < sDialog.getSelectedCount(); i++) {
			if (s.valueAt(i)) {
				int folderID = sDialog.getSelectedFolderID(s.keyAt(i));
				multipleFolderIDs.add(folderID);
			}
		}

		if (!beforeSelectedIDs.containsAll(multipleFolderIDs) || !multipleFolderIDs.containsAll(beforeSelectedIDs)) {    // 선택된 폴더가 다를 경우에만..
			saveMultipleFolderIDs(multipleFolderIDs);
			setFolderColor();
			updateSchemeDate();
		}

		sDialog.dismiss();
	};

	private void updateSchemeDate() {
		Map<String, com.priviria.lib.yearcalendar.Calendar> map = getSchemeCalendar();
		mCalendarView.setSchemeDate(map);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResumeLockState(this);
	}

	/**
	 * Back press only finishes, so no result is set and the caller receives the default cancel
	 * result.
	 */
	private void backPressedCallback() {
		getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				finish();
			}
		});
	}
}
