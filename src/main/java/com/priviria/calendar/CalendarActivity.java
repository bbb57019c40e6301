/*
 * Shows a month calendar of memos and, below it, the memos for the selected day, filtered by an
 * optional set of folders and sorted by saved preferences. onCreate reads the preferences into
 * fields, marks the calendar's dates via setCalendarPoint, and reloads the list through
 * setRecycler whenever the calendar reports a date change. The right-hand drawer edits sort,
 * order, display flags and line count; most are written to preferences at once but only copied
 * into the fields and applied when the drawer closes. Folder choices, the year view and the memo
 * editor send results back, and each one that changes data triggers UpdateCalendar.
 */
package com.priviria.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.MonthPicker;
import com.priviria.dialog.sfolderdialog.SFolderDialog;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.errorview.ErrorView;
import com.priviria.lib.indicatorseekbar.IndicatorSeekBar;
import com.priviria.lib.indicatorseekbar.OnSeekChangeListener;
import com.priviria.lib.indicatorseekbar.SeekParams;
import com.priviria.lib.ncalendar.calendar.Miui10Calendar;
import com.priviria.lib.ncalendar.enumeration.DateChangeBehavior;
import com.priviria.lib.ncalendar.painter.InnerPainter;
import com.priviria.photo.PhotoFullScreenActivity;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.LocalDate;

/**
 * The fields below hold the applied copy of the preferences; the drawer's widgets and the saved
 * preferences can differ from them until UpdateListOptions runs.
 */
public class CalendarActivity extends BaseActivity{

    private Miui10Calendar nCalendar;
    private TextView nYear, nMonth;
    private FrameLayout menuDrawer;

    private RelativeLayout seekBarLayout;
    private IndicatorSeekBar lineSeekBar;
    private TextView tvTickError;

    private LinearLayout nScrollLayout;
    private RecyclerView nRecyclerView;

    private ErrorView emptyView;

    private ImageView folder_color;
    private TextView folder_count;

    private CheckBox check_01, check_02, check_03, check_04, check_05, check_06;

    private CalendarListAdapter listAdapter;

    private DrawerLayout calendarMain;
    /**
     * The date the list currently shows, as LocalDate.toString() gives it; it is reused for every
     * reload and passed as the date of a new memo.
     */
    private String selectedDate;

    /**
     * calLines is a line count from 3 to 7, or Integer.MAX_VALUE for no limit, as saveListLines
     * writes it.
     */
    private int mSortBy, mOrderBy, calLines;

    private boolean isCalTimestamp, isCalBackground, isCalRichText, isCalFont, isCalChecklist, isCalDiaryTime;

    private ArrayList<Memo> memoArray = new ArrayList<>();

    /**
     * Seek bar position picked by the user, or -1 when the user has not moved it; saveListLines
     * skips saving while it is -1.
     */
    private int thumbPos = -1;

    private SFolderDialog sDialog;
    /**
     * Folder IDs that filter both the calendar's marked dates and the list; empty means no filter.
     */
    private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();

    /**
     * ID of the drawer item tapped last, acted on only after the drawer finishes closing; -1 means
     * none.
     */
    private int navItemId = -1;

    /**
     * Set once a memo edit returns OK, so that going back reports RESULT_OK to the caller.
     */
    private boolean isUpdateView;

    /**
     * The order of steps matters: getPrefsData must fill multipleFolderIDs and the sort fields
     * before initUI draws the folder badge and before setCalendarPoint queries the marked dates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_activity);

        findViews();
        getPrefsData();
        initUI();
        setCalendarPoint();

        // The month is kept as the TextView's tag because its text is formatted, and the toolbar
        // month picker reads the number back from the tag.
        nCalendar.setOnCalendarChangedListener((baseCalendar, year, month, localDate, dateChangeBehavior) -> {
            nYear.setText(String.valueOf(year));
            nMonth.setText(DateUtils.format5(String.valueOf(month)));
            nMonth.setTag(month);

            // Only initialization and user clicks reload the list; other kinds of date change just
            // update the year and month header.
            if (localDate != null && (dateChangeBehavior == DateChangeBehavior.INITIALIZE
                    || dateChangeBehavior == DateChangeBehavior.CLICK
                    || dateChangeBehavior == DateChangeBehavior.CLICK_PAGE)) {
                setRecycler(localDate.toString());
            }
        });

        initNavigation();
        initMenuDrawer();
        /* -------------------------------------------- */
        /* # 기기 Back 버튼 */
        /* -------------------------------------------- */
        backPressedCallback();
    }

    private void findViews(){
        nCalendar = findViewById(R.id.nCalendar);

        nYear = findViewById(R.id.calendar_year);
        nMonth = findViewById(R.id.calendar_month);

        folder_color = findViewById(R.id.folder_color);
        folder_count = findViewById(R.id.folder_count);

        nScrollLayout = findViewById(R.id.nScrollLayout);
        nRecyclerView = findViewById(R.id.nRecyclerView);
        emptyView = findViewById(R.id.emptyView);

        calendarMain = findViewById(R.id.calendar_main);
        menuDrawer = findViewById(R.id.menuDrawer);
    }

    /**
     * Defaults apply when a key is missing: sort 0, order 0, three lines, and background, rich
     * text and diary time on.
     */
    private void getPrefsData(){
        multipleFolderIDs = initMultipleFolderIDs();
        mSortBy = Utils.pref.getInt("CalendarSortBy", 0);
        mOrderBy = Utils.pref.getInt("CalendarOrder", 0);

        calLines = Utils.pref.getInt("CalendarMaxLine", 3);

        isCalTimestamp = Utils.pref.getBoolean("CalendarTimestamp", false);
        isCalBackground = Utils.pref.getBoolean("CalendarBackground", true);
        isCalRichText = Utils.pref.getBoolean("CalendarRichText", true);
        isCalFont = Utils.pref.getBoolean("CalendarFont", false);
        isCalChecklist = Utils.pref.getBoolean("CalendarChecklist", false);
        isCalDiaryTime = Utils.pref.getBoolean("CalendarDiaryTime", true);
    }

    private void initUI(){

        // Lays the content under the status bar; the drawer is then padded by the status bar
        // height so its items stay below it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        applyLightStatusBar(true);

        int statusBarHeight = Utils.getStatusBarHeight(CalendarActivity.this);
        menuDrawer.setPadding(0, statusBarHeight, 0, 0);

        // For languages other than ko and ja, date formats 3 and 4 get a smaller month text size.
        if(!Utils.language.equals("ko") && !Utils.language.equals("ja")){
            int sFormat = Utils.pref.getInt("date_format", 4);
            if(sFormat == 3 || sFormat == 4)
                nMonth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        setFolderColor();
    }

    /**
     * Adds or clears the light status bar flag without touching other flags; below API 23 the call
     * does nothing.
     */
    private void applyLightStatusBar(boolean light){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (light) {
                getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

    }

    /**
     * Reads the saved folder filter, a list of numeric IDs joined by U+2015, and keeps only IDs
     * whose folder still exists in the database. An empty string gives an empty list, so no
     * filter.
     */
    private ArrayList<Integer> initMultipleFolderIDs() {
        ArrayList<Integer> folderIDS = new ArrayList<>();
        String oldFolderIDs = Utils.pref.getString("CalendarFolderIDs", "");

        if (!TextUtils.isEmpty(oldFolderIDs)) {
            String[] folderID = oldFolderIDs.split("\u2015");

            for (String s : folderID) {
                int folderID_int = Integer.parseInt(s);
                // A folder deleted since the list was saved is dropped here, so later getFolder
                // calls on these IDs find a folder.
                if (Utils.db.getFolder(folderID_int) != null)
                    folderIDS.add(folderID_int);
            }
        }

        return folderIDS;
    }

    /**
     * Joins the IDs with U+2015 in list order; for example [3, 7] is saved as "3―7", and an empty
     * list as "", which initMultipleFolderIDs reads back as no filter.
     */
    private void saveMultipleFolderIDs(ArrayList<Integer> folderIDs) {
        StringBuilder mBuilder = new StringBuilder();
        int i = 0;
        for (int folderID : folderIDs) {
            // The separator goes only between items, so no empty piece appears when the string is
            // split.
            if (i > 0) mBuilder.append("\u2015");
            mBuilder.append(folderID);
            i++;
        }

        Utils.savePrefs("CalendarFolderIDs", mBuilder.toString());
    }

    /**
     * The badge shows the color of the first filtered folder and the number of folders, or a plain
     * icon with no count when no filter is set.
     */
    private void setFolderColor(){
        if (!multipleFolderIDs.isEmpty()) {
            Folder folder = Utils.db.getFolder(multipleFolderIDs.get(0));
            folder_color.setImageResource(R.drawable.oval_primary);
            folder_color.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
            folder_count.setText(String.valueOf(multipleFolderIDs.size()));
        } else {
            folder_color.setImageResource(R.drawable.ic_category_color);
            folder_color.clearColorFilter();
            folder_count.setText("");
        }
    }

    /**
     * Loads the dates to mark on the calendar, from all memos or only from the filtered folders,
     * and hands them to the calendar's painter.
     */
    private void setCalendarPoint(){
        if (multipleFolderIDs.isEmpty())
            pointArray = Utils.db.getAllPointList(mSortBy, mOrderBy);
        else
            pointArray = Utils.db.getAllPointListByFolderList(mSortBy, mOrderBy, multipleFolderIDs);
        ((InnerPainter) nCalendar.getCalendarPainter()).setPointList(pointArray);
    }

    /**
     * Last point list given to the painter; setCalendarPoint replaces it on each call.
     */
    ArrayList<String> pointArray = new ArrayList<>();

    /**
     * Stores the date, queries its memos with the current sort, order and folder filter, then
     * refreshes the adapter, the background and the empty view.
     */
    private void setRecycler(String selectedDate){
        this.selectedDate = selectedDate;

        if(multipleFolderIDs.isEmpty()){
            Log.e("setRecycler", "mSortBy:" + mSortBy + " mOrderBy:" + mOrderBy);
            memoArray = Utils.db.getAllMemoForDate(selectedDate, mSortBy, mOrderBy);
        }else
            memoArray = Utils.db.getAllMemoListByFolderList(selectedDate, mSortBy, mOrderBy, multipleFolderIDs);

        // The adapter is built once with its layout manager; later calls only swap in the new list
        // and display flags.
        if(listAdapter != null)
            listAdapter.swapData(memoArray, mSortBy, calLines, isCalTimestamp, isCalBackground, isCalRichText, isCalFont, isCalChecklist, isCalDiaryTime);
        else {
            listAdapter = new CalendarListAdapter(CalendarActivity.this, Glide.with(CalendarActivity.this), memoArray, mSortBy, calLines, isCalTimestamp, isCalBackground, isCalRichText, isCalFont, isCalChecklist, isCalDiaryTime);
            nRecyclerView.setLayoutManager(new LinearLayoutManager(CalendarActivity.this));
            nRecyclerView.setHasFixedSize(true);
            nRecyclerView.setAdapter(listAdapter);
        }

        if(!memoArray.isEmpty()){
            // The list area takes its background from the last memo in the sorted list; with no
            // memos it falls back to plain white.
            layoutBackground(memoArray.get(memoArray.size()-1));
            Utils.fadeInAnimation(nScrollLayout, 700);
        }else
            nScrollLayout.setBackgroundResource(R.color.white_background);

        Utils.playLayoutAnimation(CalendarActivity.this, nRecyclerView, 1);

        emptyMemoList();

    }

    /**
     * Expects the memo's background string to hold a color name and a pattern name joined by
     * U+2015, and resolves both as resource names in this package.
     */
    private void layoutBackground(Memo memo) {
        if (isCalBackground) {
            String[] colorID = memo.getBgColor().split("\u2015");
            String bgColor = colorID[0];
            String patternName = colorID[1];
            int bgColorID = getResources().getIdentifier(bgColor, "color", getPackageName());

            // The no-color value or the no-pattern value means the plain color resource is used as
            // is.
            if (bgColor.equals(Utils.COLOR_00C) || patternName.equals(Utils.PATTERN_00C))
                nScrollLayout.setBackgroundResource(bgColorID);
            else {
                // Otherwise the pattern drawable is tinted with the color; if the drawable cannot
                // be found, the background is left unchanged.
                int backgroundID = getResources().getIdentifier(patternName, "drawable", getPackageName());
                Drawable background = ContextCompat.getDrawable(CalendarActivity.this, backgroundID);
                if (background != null) {
                    // mutate() gives this drawable its own state, so the tint is not shared with
                    // other uses of the same resource.
                    background.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(CalendarActivity.this, bgColorID), PorterDuff.Mode.SRC_IN));
                    nScrollLayout.setBackground(background);
                }
            }
        } else {
            nScrollLayout.setBackgroundResource(R.color.white_background);
        }
    }

    /**
     * Shows either the empty view or the list, never both.
     */
    private void emptyMemoList(){
        boolean empty = memoArray.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        nRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /* MENU DRAWER */
    /* --------------------------------------------------------------------------------------------*/
    private void initNavigation(){
        calendarMain.addDrawerListener(drawerListener);
    }

    /**
     * The light status bar flag is cleared while the drawer is open and set again in
     * onDrawerClosed.
     */
    public void OpenMenuDrawer(){
        applyLightStatusBar(false);
        calendarMain.openDrawer(menuDrawer);
    }

    /**
     * Checks the end-side drawer, the same one closed in backAction.
     */
    public boolean isOpenMenuDrawer(){
        return calendarMain.isDrawerOpen(Gravity.END);
    }

    /**
     * Radio buttons and checkboxes are set from the applied fields before the group listeners are
     * attached, so this initial checking saves nothing. Values outside 0 and 1 leave both radio
     * buttons unchecked.
     */
    private void initMenuDrawer(){

        switch (mSortBy){
            case 0:
                ((RadioButton) findViewById(R.id.radio_01)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.radio_02)).setChecked(true);
                break;
        }

        switch (mOrderBy){
            case 0:
                ((RadioButton) findViewById(R.id.radio_03)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.radio_04)).setChecked(true);
                break;
        }

        ((RadioGroup) findViewById(R.id.radioGroup_01)).setOnCheckedChangeListener((radioGroup1, checkID) -> {
            switch (checkID) {
                case R.id.radio_01:
                    Utils.savePrefs("CalendarSortBy", 0);
                    break;
                case R.id.radio_02:
                    Utils.savePrefs("CalendarSortBy", 1);
                    break;
            }
        });

        ((RadioGroup) findViewById(R.id.radioGroup_02)).setOnCheckedChangeListener((radioGroup1, checkID) -> {
            switch (checkID) {
                case R.id.radio_03:
                    Utils.savePrefs("CalendarOrder", 0);
                    break;
                case R.id.radio_04:
                    Utils.savePrefs("CalendarOrder", 1);
                    break;
            }
        });

        // The checkboxes map in order to timestamp, background, rich text, font, checklist and
        // diary time.
        check_01 = findViewById(R.id.check_01);
        check_02 = findViewById(R.id.check_02);
        check_03 = findViewById(R.id.check_03);
        check_04 = findViewById(R.id.check_04);
        check_05 = findViewById(R.id.check_05);
        check_06 = findViewById(R.id.check_06);

        check_01.setChecked(isCalTimestamp);
        check_02.setChecked(isCalBackground);
        check_03.setChecked(isCalRichText);
        check_04.setChecked(isCalFont);
        check_05.setChecked(isCalChecklist);
        check_06.setChecked(isCalDiaryTime);

        seekBarLayout = findViewById(R.id.seekBar_layout);
        lineSeekBar = findViewById(R.id.lines_seekBar);
        tvTickError = findViewById(R.id.tick_text_error);

        // Shows the current line count; the listener that follows only records positions the user
        // picks.
        initLinesSeekBar(calLines);
        setLinesSeekBarListener();

    }

    /**
     * The chosen item is not handled here; its ID is acted on in onDrawerClosed once the drawer
     * has shut.
     */
    public void menuNavItemClick(View view){
        if(!Utils.clickInterval()) return;

        navItemId = view.getId();
        calendarMain.closeDrawer(menuDrawer);
    }

    public void menuNavItemClick2(View v){
        // A tap the click interval ignores is undone, so the box keeps showing the saved value.
        if(!Utils.clickInterval()) { ((CheckBox) v).toggle(); return; }

        // Each box writes its preference right away; the fields change only when the drawer closes
        // and UpdateListOptions reads the boxes.
        switch (v.getId()){

            case R.id.check_01:
                Utils.savePrefs("CalendarTimestamp", check_01.isChecked());
                break;

            case R.id.check_02:
                Utils.savePrefs("CalendarBackground", check_02.isChecked());
                break;

            case R.id.check_03:
                Utils.savePrefs("CalendarRichText", check_03.isChecked());
                break;

            case R.id.check_04:
                Utils.savePrefs("CalendarFont", check_04.isChecked());
                break;

            case R.id.check_05:
                Utils.savePrefs("CalendarChecklist", check_05.isChecked());
                break;

            case R.id.check_06:
                Utils.savePrefs("CalendarDiaryTime", check_06.isChecked());
                break;
        }
    }

    /**
     * Ties the drawer to the status bar style and applies the edited options each time the drawer
     * closes.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Clears any item from an earlier close so a plain close now does not repeat it.
            navItemId = -1;
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            applyLightStatusBar(true);
            UpdateListOptions();
            // Options are applied first, so jumping to today loads the list with the new settings.
            if (navItemId == R.id.menu_nav_01)
                toToday();
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * Compares the saved or checked values with the applied fields and reloads only what changed.
     * Each isXUpdated flag is true when the value is unchanged, so its negation means it changed.
     */
    public void UpdateListOptions(){

        // Must run first so the line count read next includes a seek bar move made in this drawer
        // session.
        saveListLines();

        int getSortBy = Utils.pref.getInt("CalendarSortBy", 0);
        int getOrderBy = Utils.pref.getInt("CalendarOrder", 0);

        int getMaxLines = Utils.pref.getInt("CalendarMaxLine", 3);

        boolean getTimestamp = check_01.isChecked();
        boolean getBackground = check_02.isChecked();
        boolean getRichText = check_03.isChecked();
        boolean getFont = check_04.isChecked();
        boolean getChecklist = check_05.isChecked();
        boolean getDiaryTime = check_06.isChecked();

        boolean isSortByUpdated = mSortBy == getSortBy;
        boolean isOrderByUpdated = mOrderBy == getOrderBy;
        boolean isMaxLineUpdated = calLines == getMaxLines;

        boolean isTimestampUpdated = isCalTimestamp == getTimestamp;
        boolean isBackgroundUpdated = isCalBackground == getBackground;
        boolean isRichTextUpdated = isCalRichText == getRichText;
        boolean isFontUpdated = isCalFont == getFont;
        boolean isChecklistUpdated = isCalChecklist == getChecklist;
        boolean isCalDiaryTimeUpdated = isCalDiaryTime == getDiaryTime;

        // If nothing changed, nothing is reloaded and the fields stay as they are.
        if(!isSortByUpdated || !isOrderByUpdated || !isMaxLineUpdated || !isTimestampUpdated || !isBackgroundUpdated || !isRichTextUpdated || !isFontUpdated || !isChecklistUpdated || !isCalDiaryTimeUpdated) {

            mSortBy = getSortBy;
            mOrderBy = getOrderBy;
            calLines = getMaxLines;
            isCalTimestamp = getTimestamp;
            isCalBackground = getBackground;
            isCalRichText = getRichText;
            isCalFont = getFont;
            isCalChecklist = getChecklist;
            isCalDiaryTime = getDiaryTime;

            // A new sort or order changes the marked dates as well, so the calendar is redrawn;
            // UpdateCalendar reloads the list too.
            if (!isSortByUpdated || !isOrderByUpdated) {
                UpdateCalendar();
            }

            // Display options change only the list, so only the list for the same date is rebuilt.
            if (!isMaxLineUpdated || !isTimestampUpdated || !isBackgroundUpdated || !isRichTextUpdated || !isFontUpdated || !isChecklistUpdated || !isCalDiaryTimeUpdated)
                setRecycler(selectedDate);

        }

    }

    /**
     * Integer.MAX_VALUE marks the unlimited setting, and the error text is shown for it.
     */
    public void initLinesSeekBar(int maxLines){

        lineSeekBar.setProgress(maxLines);
        tvTickError.setVisibility(maxLines == Integer.MAX_VALUE ? View.VISIBLE : View.GONE);

    }

    private void setLinesSeekBarListener(){

        lineSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Progress set from code is ignored, so thumbPos stays -1 until the user moves the
                // bar.
                if(seekParams.fromUser){
                    thumbPos = seekParams.thumbPosition;
                    // Position 5 is the last tick, the unlimited setting, and it shows the same
                    // error text as initLinesSeekBar.
                    tvTickError.setVisibility(thumbPos == 5 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

    }

    /**
     * Turns the thumb position into a line count: positions 0 to 4 give 3 to 7 lines, so position
     * 2 saves 5; position 5 saves Integer.MAX_VALUE.
     */
    private void saveListLines(){

        // thumbPos is not reset after saving, so each later close saves the same value again until
        // the user moves the bar.
        if(thumbPos != -1) {
            int maxLines;
            if (thumbPos == 5)
                maxLines = Integer.MAX_VALUE;
            else
                maxLines = thumbPos + 3;
            Utils.savePrefs("CalendarMaxLine", maxLines);
        }

    }

    /**
     * Opens the editor on the memo at position within the list shown; the list goes through the
     * static Utils.mMemoArray instead of the intent.
     */
    public void CalendarListItemClick(ArrayList<Memo> memo_Array, int position){
        Utils.mMemoArray = memo_Array;

        Intent intent = new Intent(CalendarActivity.this, DecoAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);
        // Request 109 returns to onActivityResult, which reloads the calendar on RESULT_OK.
        Utils.callActivityForResult(CalendarActivity.this, intent, 109);
    }

    /**
     * Moves the calendar to today. The list is reloaded here directly unless today is already
     * among the calendar's checked dates.
     */
    public void toToday(){
        nCalendar.toToday();
        LocalDate today = new LocalDate();
        if(nCalendar.getTotalCheckedDateList() == null || !nCalendar.getTotalCheckedDateList().contains(today))
            setRecycler(today.toString());
    }

    public void jumpMonth(int year, int month){
        nCalendar.jumpMonth(year, month);
    }

    public void jumpDate(String date){
        nCalendar.jumpDate(date);
    }

    // TOOLBAR
    public void toolbar(View v) {

        switch (v.getId()){

            // The month picker starts at the year shown in the header and at the month kept as the
            // header's tag.
            case R.id.calendar_ym:{
                int year = Integer.parseInt(nYear.getText().toString());
                int month = (int) nMonth.getTag();

                MonthPicker picker = new MonthPicker(this, year, month);

                //When dismiss month picker process this
                picker.setOnDismissListener(dialog -> {

                    int newYear = picker.selectedYear;
                    int newMonth = picker.selectedMonth;

                    // Acts only when the picker was confirmed with a different month; otherwise
                    // nothing changes.
                    if (picker.isOK && (year != newYear || month != newMonth)) {
                        // Years outside 1900 to 2100 are rejected with a toast; accepted ones move
                        // the calendar and update the header text and tag together.
                        if (newYear >= 1900 && newYear <= 2100) {
                            jumpMonth(newYear, newMonth);
                            nYear.setText(String.valueOf(newYear));
                            nMonth.setText(DateUtils.format5(String.valueOf(newMonth)));
                            nMonth.setTag(newMonth);
                        } else
                            Utils.showToast(CalendarActivity.this, getString(R.string.N_disabledString));
                    }

                });
                //show month picker dialog
                picker.show();
                break;
            }
            case R.id.toolbar_close:
                backAction();
                break;

            // The year view gets the displayed year plus the applied sort and order; its result
            // comes back as request 110.
            case R.id.toolbar_year:{
                Intent yearIntent = new Intent(this, YearCalendarActivity.class);
                yearIntent.putExtra("selectedYear", Integer.parseInt(nYear.getText().toString()));
                yearIntent.putExtra("mSortBy", mSortBy);
                yearIntent.putExtra("mOrderBy", mOrderBy);
                Utils.callActivityForResult(this, yearIntent, 110);
                break;
            }
            // The dialog starts with the current filter and reports back through the two listeners
            // below.
            case R.id.folder_color:
                sDialog = new SFolderDialog(CalendarActivity.this, getString(R.string.memo_127), getString(R.string.dialog_16), getString(R.string.dialog_15), doNotSelectFolderClickListener, selectFolderClickListener, multipleFolderIDs);
                sDialog.show();

                break;

            case R.id.toolbar_menu:
                OpenMenuDrawer();
                break;
        }
    }

    /**
     * Starts a new memo in mode 0 dated with the selected day; it returns as request 109 like an
     * edit.
     */
    public void floating(View v){
        Intent intent = new Intent(CalendarActivity.this, DecoAddActivity.class);
        intent.putExtra("memo_mode", 0);
        intent.putExtra("memo_date", selectedDate);
        Utils.callActivityForResult(CalendarActivity.this, intent, 109);
    }

    /**
     * Request 102 has no case in onActivityResult, so returning from the photo view reloads
     * nothing.
     */
    public void fullscreenPhotoView(int position, ArrayList<String> photoDataArray){
        Intent intent = new Intent(CalendarActivity.this, PhotoFullScreenActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("photoArray", photoDataArray);
        Utils.callActivityForResult(CalendarActivity.this, intent, 102);
    }

    /**
     * Redraws the marked dates first, then the list for the current date, both with the current
     * sort and folder filter.
     */
    private void UpdateCalendar() {
        setCalendarPoint();
        setRecycler(selectedDate);
    }

    /**
     * Clears the filter, its saved value and the badge, and reloads; when no filter was set it
     * only closes the dialog.
     */
    private final View.OnClickListener doNotSelectFolderClickListener = v -> {
        if (!multipleFolderIDs.isEmpty()) {
            multipleFolderIDs = new ArrayList<>();
            Utils.savePrefs("CalendarFolderIDs", "");
            setFolderColor();
            UpdateCalendar();
        }

        sDialog.dismiss();
    };

    /**
     * Needs at least one folder chosen; with none, a toast is shown and the dialog stays open.
     */
    private final View.OnClickListener selectFolderClickListener = v -> {
        if(sDialog.getSelectedCount() == 0){
            Utils.showToast(this, getString(R.string.memo_077));
            return;
        }

        // The old list is kept to compare with the new choice after the rebuild.
        ArrayList<Integer> oldFolderIDS = (ArrayList<Integer>) multipleFolderIDs.clone();

        multipleFolderIDs = new ArrayList<>();
        SparseBooleanArray selected = sDialog.getSelectedIds();
        // Reads the checked positions from the dialog and turns each one into its folder ID.
        for(int i = 0; i < sDialog.getSelectedCount(); i++){
            if(selected.valueAt(i)){
                int position = selected.keyAt(i);
                int selectedFolderID = sDialog.getSelectedFolderID(position);
                multipleFolderIDs.add(selectedFolderID);
            }
        }

        // The lists are compared as sets, so order does not count: old [2, 5] and new [5, 2] save
        // and reload nothing.
        if(!oldFolderIDS.containsAll(multipleFolderIDs) || !multipleFolderIDs.containsAll(oldFolderIDS)){
            saveMultipleFolderIDs(multipleFolderIDs);
            setFolderColor();
            UpdateCalendar();
        }

        sDialog.dismiss();
    };

    /* --------------------------------------------------------------------------------------------*/
    /* # onActivityResult */
    /* --------------------------------------------------------------------------------------------*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requests 109 and 110 are handled; any other request code only reaches the lock flag
        // reset at the end.
        switch (requestCode){
            case 109:
                // A memo saved or deleted in the editor changes both the marked dates and the
                // list, and is also reported to this screen's caller when going back.
                if(resultCode == RESULT_OK && data != null) {
                    UpdateCalendar();
                    isUpdateView = true;
                }
                break;

            case 110:
                // The year view may change the saved folder filter, so it is read again and
                // compared as a set with the applied one, whatever the result code.
                ArrayList<Integer> newFolderIDs = initMultipleFolderIDs();
                if(!newFolderIDs.containsAll(multipleFolderIDs) || !multipleFolderIDs.containsAll(newFolderIDs)){
                    multipleFolderIDs = (ArrayList<Integer>) newFolderIDs.clone();
                    setFolderColor();
                    UpdateCalendar();
                }

                if (resultCode == RESULT_OK && data != null) {
                    // Jumps to the month chosen in the year view; a missing extra falls back to
                    // the current year and month, with Calendar.MONTH moved from zero-based to
                    // one-based.
                    jumpMonth(
                            data.getIntExtra("selectedYear", Calendar.getInstance().get(Calendar.YEAR)),
                            data.getIntExtra("selectedMonth", Calendar.getInstance().get(Calendar.MONTH) + 1)
                    );
                }
                break;
        }
        // Cleared after every result, whatever the request code.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(CalendarActivity.this);
    }

    /**
     * The enabled callback sends every back press through backAction instead of the default
     * finish.
     */
    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    /**
     * An open drawer is closed first; only a back press with the drawer closed leaves the screen.
     */
    private void backAction() {
        if (isOpenMenuDrawer())
            calendarMain.closeDrawer(Gravity.END);
        else {
            Intent intent = getIntent();
            // When opened with the start_calendar extra, the diary screen is started before this
            // one finishes, and no result is set.
            if (intent.hasExtra("start_calendar")) {
                Intent deco_intent = new Intent(this, DecoDiaryActivity.class);
                startActivity(deco_intent);
            } else if (isUpdateView) {
                setResult(RESULT_OK, intent);
            }

            finish();
        }

    }
}
