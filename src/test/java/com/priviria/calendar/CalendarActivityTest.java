/*
 * Robolectric tests for the calendar screen, with native graphics so the drawn month grid can be
 * read pixel by pixel. The helpers add folders and memos to Utils.db and run the main looper. They
 * also work out a day cell's position from a fixed row layout, so the tests can tap a day or check
 * its point colour. The tests follow the drawer and the start screen into the calendar, opening
 * and adding memos, the folder filter, the year picker and its range, holidays, the day label
 * across a clock change, and the date header after a removal.
 */
package com.priviria.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.group.ListTests;
import com.priviria.inapp.Paid;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.Utils;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;

/**
 * NATIVE graphics mode makes grid.draw produce real pixels for pointAt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarActivityTest {

    private Context context;
    private final LocalDate today = new LocalDate();
    // another day of the shown month
    private final LocalDate other = today.withDayOfMonth(today.getDayOfMonth() == 15 ? 14 : 15);

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Utils.savePrefs("isIntro", true);
        Paid.set(context);
        // This colour is the one pointAt looks for; the tests pass folder id 1 for this folder.
        folder("Diary", "#5C6BC0");
    }

    private static long folder(String name, String color) {
        Folder f = new Folder();
        f.setName(name);
        f.setColor(color);
        // Position is the current folder count, so a new folder is added after the existing ones.
        f.setPosition((int) Utils.db.getAllFolderCount());
        return Utils.db.CreateFolder(f);
    }

    private static long memo(LocalDate day, String text, long folderId) {
        Memo m = new Memo();
        m.setNote(text);
        m.setHtml(text);
        // LocalDate prints as yyyy-MM-dd, giving a time stamp such as "2024-05-15 09:30:00".
        m.setCreated(day + " 09:30:00");
        m.setEdited(day + " 09:30:00");
        m.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        m.setFont("");
        return Utils.db.CreateMemo(m, folderId);
    }

    private static void idle() {
        // Runs every main-looper task due within the next second, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(View v) {
        idle();
        // the double-tap guard keeps the time of a click of an earlier test too
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
        // performClick returns true only when a click listener is set, so this also checks the
        // view is wired.
        assertTrue(v.performClick());
        idle();
    }

    private CalendarActivity open() {
        CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        return a;
    }

    private static View grid(Activity a) {
        // The month grid is the first child of the nCalendar container.
        return ((ViewGroup) a.findViewById(R.id.nCalendar)).getChildAt(0);
    }

    /** centre x and the y at the given part of the height of the cell of the day in the month grid */
    private static float[] cell(View grid, LocalDate day, float part) {
        float density = grid.getResources().getDisplayMetrics().density;
        LocalDate first = day.withDayOfMonth(1);
        // Joda numbers Monday 1 to Sunday 7, so % 7 puts Sunday in column 0. Example: a month
        // starting on Wednesday (3), day 15 gives 3 + 14 = 17, which is row 2, column 3.
        int index = first.getDayOfWeek() % 7 + day.getDayOfMonth() - 1;
        float w = grid.getWidth() / 7f;
        // Assumes a 24 dp band above the rows and 52 dp per row. At density 1, row 2 with part 0.4
        // gives y = 24 + 52 * 2.4 = 148.8.
        return new float[]{w * (index % 7) + w / 2, 24 * density + 52 * density * (index / 7 + part)};
    }

    private static void tap(View grid, LocalDate day) {
        // 0.4 of the row height lands inside the cell body.
        float[] p = cell(grid, day, 0.4f);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // The UP event comes 50 ms after DOWN at the same point, so the grid sees a tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        idle();
    }

    private static boolean pointAt(View grid, LocalDate day) {
        Bitmap b = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(b));
        // 0.92 of the row height samples near the cell bottom, where the point is drawn; the
        // colour must match exactly.
        float[] p = cell(grid, day, 0.92f);
        return b.getPixel((int) p[0], (int) p[1]) == Color.parseColor("#5C6BC0");
    }

    private static RecyclerView list(Activity a) {
        RecyclerView r = a.findViewById(R.id.nRecyclerView);
        idle();
        return r;
    }

    @Test
    public void drawerOpensCalendarWithPointsAndTheDayMemos() {
        memo(today, "today's memo", 1);
        long otherId = memo(other, "other memo", 1);
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        click(main.findViewById(R.id.nav_calendar));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), started.getComponent().getClassName());

        CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, started).setup().get();
        idle();
        View grid = grid(a);
        assertTrue(pointAt(grid, today));
        assertTrue(pointAt(grid, other));
        assertEquals(String.valueOf(today.getYear()), ((TextView) a.findViewById(R.id.calendar_year)).getText().toString());
        // At first the list shows today's day, which has one memo.
        assertEquals(1, list(a).getAdapter().getItemCount());

        tap(grid, other);
        RecyclerView list = list(a);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.emptyView).getVisibility());
        click(list.findViewHolderForAdapterPosition(0).itemView);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(DecoAddActivity.class.getName(), edit.getComponent().getClassName());
        // memo_mode is 1 when an existing memo is opened; a new memo uses 0.
        assertEquals(1, edit.getIntExtra("memo_mode", -1));
        assertEquals(otherId, Utils.mMemoArray.get(edit.getIntExtra("position", -1)).getId());
    }

    @Test
    public void calendarAsStartScreenOpensFirstAndItsBackStartsTheMain() {
        // With default_view 2, the main screen forwards to the calendar and finishes.
        Utils.savePrefs("default_view", 2);
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());
        CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, started).setup().get();
        a.getOnBackPressedDispatcher().onBackPressed();
        // A calendar started this way starts the main screen on back instead of just closing.
        assertEquals(DecoDiaryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addMemoOnTheSelectedDay() {
        CalendarActivity a = open();
        tap(grid(a), other);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
        click(a.findViewById(R.id.floating_add));
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(DecoAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(0, add.getIntExtra("memo_mode", -1));
        assertEquals(other.toString(), add.getStringExtra("memo_date"));
        DecoAddActivity editor = Robolectric.buildActivity(DecoAddActivity.class, add).setup().get();
        assertTrue(((TextView) editor.findViewById(R.id.deco_date)).getText().toString().startsWith(other.toString()));

        // a saved memo comes back: the day shows it and back tells the caller
        memo(other, "new", 1);
        // The memo is stored before the result arrives, as the editor would have saved it.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, new Intent());
        assertEquals(1, list(a).getAdapter().getItemCount());
        a.getOnBackPressedDispatcher().onBackPressed();
        // After a change, back reports RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void filterByFolders() {
        long second = folder("Work", "#43A047");
        memo(today, "diary", 1);
        memo(today, "work", second);
        CalendarActivity a = open();
        assertEquals(2, list(a).getAdapter().getItemCount());

        click(a.findViewById(R.id.folder_color));
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView folders = d.findViewById(R.id.dialog_list);
        idle();
        // Row 1 is the second folder, Work; positive saves the chosen ids.
        click(folders.findViewHolderForAdapterPosition(1).itemView);
        click(d.findViewById(R.id.positive));
        assertEquals(String.valueOf(second), Utils.pref.getString("CalendarFolderIDs", ""));
        // The folder count badge shows how many folders are chosen.
        assertEquals("1", ((TextView) a.findViewById(R.id.folder_count)).getText().toString());
        RecyclerView list = list(a);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Work", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.list_folder_name)).getText().toString());

        click(a.findViewById(R.id.folder_color));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        // Default "x" tells a cleared value ("") apart from a missing key; negative clears the
        // filter.
        assertEquals("", Utils.pref.getString("CalendarFolderIDs", "x"));
        assertEquals(2, list(a).getAdapter().getItemCount());
    }

    @Test
    public void yearCalendarPicksYearAndMonth() {
        CalendarActivity a = open();
        click(a.findViewById(R.id.toolbar_year));
        Intent yearIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(today.getYear(), yearIntent.getIntExtra("selectedYear", 0));

        YearCalendarActivity y = Robolectric.buildActivity(YearCalendarActivity.class, yearIntent).setup().get();
        idle();
        click(y.findViewById(R.id.toolbar_title));
        Dialog picker = ShadowDialog.getLatestDialog();
        // picker_left steps the picker back one year.
        click(picker.findViewById(R.id.picker_left));
        click(picker.findViewById(R.id.positive));
        TextView year = y.findViewById(R.id.calendar_year);
        assertEquals(String.valueOf(today.getYear() - 1), year.getText().toString());

        // March: first row, third column of the year view
        View view = y.findViewById(R.id.yearCalendar);
        // 5/6 of the width is the centre of the third of three columns; 1/8 of the height is the
        // middle of the first of four rows.
        float x = view.getWidth() * 5 / 6f, yy = view.getHeight() / 8f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, yy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, yy, 0));
        assertTrue(y.isFinishing());
        Intent result = shadowOf(y).getResultIntent();
        assertEquals(today.getYear() - 1, result.getIntExtra("selectedYear", 0));
        assertEquals(3, result.getIntExtra("selectedMonth", 0));

        shadowOf(a).receiveResult(yearIntent, Activity.RESULT_OK, result);
        idle();
        assertEquals(String.valueOf(today.getYear() - 1), ((TextView) a.findViewById(R.id.calendar_year)).getText().toString());
        // The month label uses the same DateUtils.format5 text as the calendar.
        assertEquals(DateUtils.format5("3"), ((TextView) a.findViewById(R.id.calendar_month)).getText().toString());
    }

    @Test
    public void yearsOutsideTheRangeAreRefused() {
        ActivityController<YearCalendarActivity> c = Robolectric.buildActivity(YearCalendarActivity.class,
                new Intent(context, YearCalendarActivity.class).putExtra("selectedYear", 2100)).setup();
        YearCalendarActivity y = c.get();
        click(y.findViewById(R.id.toolbar_title));
        Dialog picker = ShadowDialog.getLatestDialog();
        click(picker.findViewById(R.id.picker_right));
        click(picker.findViewById(R.id.positive));
        // The refused year leaves the label at 2100 and shows the disabled-year toast.
        assertEquals("2100", ((TextView) y.findViewById(R.id.calendar_year)).getText().toString());
        assertEquals(context.getString(R.string.N_disabledString), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holidaysShownOnTheirDates() {
        // a stored country list in the form Settings writes, read by the main screen
        Utils.savePrefs("cal_holiday", true);
        Utils.savePrefs("CountryList", "Holiday_5");
        Utils.savePrefs("5", "5:Founders Day_" + other);
        memo(other, "party", 1);
        // Building the main screen reads the stored holidays before the calendar opens.
        Robolectric.buildActivity(DecoDiaryActivity.class).setup();

        CalendarActivity a = open();
        tap(grid(a), other);
        RecyclerView list = list(a);
        TextView holiday = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_header_holiday);
        assertEquals("Founders Day", holiday.getText().toString());
    }

    private String dayLabel(LocalDate day) {
        CalendarActivity a = open();
        tap(grid(a), day);
        // Opens a new calendar each time, so the label is computed under the current default time
        // zone.
        return ((TextView) list(a).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_header_diff)).getText().toString();
    }

    @Test
    public void dayLabelCountsWholeDaysOverAClockChange() {
        // A neighbouring day in the same month: yesterday, or tomorrow when today is the 1st.
        LocalDate day = today.getDayOfMonth() > 1 ? today.minusDays(1) : today.plusDays(1);
        memo(day, "memo", 1);
        String label = dayLabel(day);
        // Keeps the zone being replaced so the finally block can restore it and later tests run in
        // it.
        TimeZone zone = ListTests.springForward(day.isBefore(today) ? day : today);
        try {
            // The label must match the one computed before the zone change.
            assertEquals(label, dayLabel(day));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void removingTheFirstSelectedMemoMovesTheDateHeaderToTheNext() {
        memo(today, "first", 1);
        memo(today, "second", 1);
        RecyclerView list = list(open());
        CalendarListAdapter adapter = (CalendarListAdapter) list.getAdapter();
        ListTests.rows(list);   // both rows shown
        adapter.toggleSelection(0);
        // The first selected memo, which carried the date header, is removed.
        adapter.selectedItemRemoved();
        idle();
        assertEquals(1, adapter.getItemCount());
        // The remaining memo is now first and must show the date header.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_header).getVisibility());
    }
}
