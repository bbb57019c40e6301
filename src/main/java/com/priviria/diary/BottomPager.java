/*
 * Shows a bottom dialog with three swipeable tabs (a folder list, a month calendar and a time
 * entry pad) and, on confirm, sends the chosen date, time and folder back to the DecoAddActivity
 * that opened it. The ViewPager adapter inflates each page and calls PagerFolder, PagerCalendar or
 * PagerTime, which fill the dialog's view fields for that page; the listeners and onClick then
 * share those fields. The date is kept in the static selectedDate as yyyy-MM-dd text, and the time
 * is read back from the hour and minute views. When no time was passed in, a Timer drives a live
 * clock through mHandler until the user edits a field, confirms or the dialog stops.
 */
package com.priviria.diary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priviria.decodiary.R;
import com.priviria.dialog.MonthPicker;
import com.priviria.sqlite.table.Folder;
import com.priviria.utils.DateUtils;
import com.priviria.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class BottomPager extends Dialog implements View.OnClickListener {

    private Context context;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Static, so it outlives this instance and other classes can read it; it holds yyyy-MM-dd text
     * and is overwritten on every day tap.
     */
    public static String selectedDate;
    /**
     * HH:mm text passed in by the caller; when it is empty, the time page shows a ticking clock
     * instead of a fixed value.
     */
    private String selectedTime;
    private boolean is24hour;
    // Calendar
    private Calendar month;
    private TextView current;
    private BottomCalendarAdapter calendarAdapter;

    // Time
    private TextView time_hour, time_min, time_op, time_am, time_pm;
    /**
     * Recreated in initTimeSchedule because a cancelled Timer cannot be scheduled again.
     */
    private Timer mTimer;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the dialog; the Timer thread uses it to reach the views.
     */
    private Handler mHandler = new Handler();
    /**
     * 0 means nothing edited yet, 1 means typing hours, 2 typing minutes, 3 AM picked, 4 PM picked
     * and 5 just reset; appendNumber treats every value except 1 and 2 as "pick a field first".
     */
    private int timeMode = 0;

    // Folders
    private int position, sFolderId, mFolderId;
    private ArrayList<Folder> folderArray = new ArrayList<>();
    private RecyclerView folderList;
    private BottomFolderAdapter folderAdapter;


    public BottomPager(Context context, int pos, int folderId, String today, String time) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.position = pos;
        this.sFolderId = folderId;
        selectedDate = today;
        selectedTime = time;
        mFolderId = folderId;
        // The clock style comes from the shared preference note_timestamp_24 and defaults to
        // 12-hour with AM/PM toggles.
        is24hour = Utils.pref.getBoolean("note_timestamp_24", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deco_bottom_pager);
        getWindow().setWindowAnimations(R.style.BottomPagerAnimation);

        findViews();
        initUI();
    }

    private void findViews() {
        tabLayout = findViewById(R.id.bottom_tabLayout);
        viewPager = findViewById(R.id.bottom_pager);

        findViewById(R.id.bottom_container).setOnClickListener(this);
        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
    }

    private void initUI(){
        // Pager 설정
        TabPagerAdapter adapter = new TabPagerAdapter(context);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position, false);
        // With three pages, a limit of 2 keeps every page created and kept whichever tab opens
        // first. onClick relies on this, because it reads time_hour and folderAdapter, which exist
        // only once their pages have been instantiated.
        viewPager.setOffscreenPageLimit(2);

        // setupWithViewPager rebuilds the tabs from the adapter, which supplies no page titles, so
        // the texts can only be set after this call.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(context.getString(R.string.memo_006));
        tabLayout.getTabAt(1).setText(context.getString(R.string.file_12));
        tabLayout.getTabAt(2).setText(context.getString(R.string.deco_007));
    }

    private void PagerCalendar(View view){
        GridView calendarView = view.findViewById(R.id.pager_calendar_gridview);
        current = view.findViewById(R.id.pager_calendar_current);
        ImageView prev = view.findViewById(R.id.pager_calendar_prev);
        ImageView next = view.findViewById(R.id.pager_calendar_next);

        LinearLayout week = view.findViewById(R.id.pager_calendar_week);
        setWeekTitle(week);

        // The device locale is used when Utils.isKoJaLanguage() is true; otherwise Locale.US is
        // used.
        month = Calendar.getInstance(TimeZone.getDefault(),
                Utils.isKoJaLanguage() ? Locale.getDefault() : Locale.US);

        //선택된 날짜를 캘린더뷰에 표시하기 위해 다시 setting
        if (!TextUtils.isEmpty(selectedDate)) {
            // selectedDate is yyyy-MM-dd with a 1-based month, while Calendar months are 0-based,
            // hence the -1.
            String[] parsed = selectedDate.split("-");
            month.set(Integer.parseInt(parsed[0]), Integer.parseInt(parsed[1]) -1, Integer.parseInt(parsed[2]));
        } else {
            // When no date came in, today is stored so that confirming without a tap still sends a
            // real date.
            selectedDate = todayDateFomat();
        }

        calendarAdapter = new BottomCalendarAdapter(context, month);
        calendarView.setAdapter(calendarAdapter);

        current.setText(DateUtils.format4(month.getTime()));

        // 일자 선택 클릭 시
        calendarView.setOnItemClickListener((parent, v, position, id) -> {
            // The tapped cell's yyyy-MM-dd string comes from the adapter's static items list,
            // which has the same order as the grid positions.
            selectedDate = BottomCalendarAdapter.items.get(position);
            // Leading zeros are stripped before parsing, so "05" is read as day 5.
            int day = Integer.parseInt(selectedDate.split("-")[2].replaceFirst("^0*", ""));

            // The grid pads its first row with the end of the previous month and its last cells
            // with the start of the next one. A day above 10 in the first 8 cells must belong to
            // the previous month, and a day below 7 after cell 28 must belong to the next. For
            // example, tapping 30 at position 2 moves the shown month back one.
            if (day > 10 && position < 8) {
                setPreviousMonth();
            } else if (day < 7 && position > 28) {
                setNextMonth();
            }
            refreshCalendar();
        });

        // 년/월, 이전/다음 클릭 시
        current.setOnClickListener(pagerCalendarListener);
        prev.setOnClickListener(pagerCalendarListener);
        next.setOnClickListener(pagerCalendarListener);

        // 롱클릭 > 1년 이동
        prev.setOnLongClickListener(pagerLongClickListener);
        next.setOnLongClickListener(pagerLongClickListener);
    }

    private void setWeekTitle(LinearLayout week){
        String[] week_title = getContext().getResources().getStringArray(R.array.week_sun_sat);
        // The preference holds the first weekday as 1 to 7, and it is shifted to 0-based here to
        // rotate the labels.
        int first = Utils.pref.getInt("FirstDayOfWeek", 1) - 1;
        for (int i = 0; i < 7; i++) {
            TextView textView = (TextView) week.getChildAt(i);
            // With first = 1, column 0 shows entry 1 and column 6 wraps round to entry 0.
            textView.setText(week_title[(i + first)%7]);
        }
    }

    /**
     * Every change to month must be followed by this call, so that the adapter rebuilds its day
     * list and the header text matches.
     */
    private void refreshCalendar() {
        calendarAdapter.refreshDays();
        calendarAdapter.notifyDataSetChanged();
        current.setText(DateUtils.format4(month.getTime()));
    }

    private void setPreviousMonth() {
        // In January the year drops by one, the month becomes December and the day resets to 1; in
        // other months only the month field moves back.
        if (month.get(Calendar.MONTH) == month.getActualMinimum(Calendar.MONTH)) {
            month.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
        } else
            month.set(Calendar.MONTH, month.get(Calendar.MONTH) - 1);
    }
    private void setNextMonth() {
        // In December the year rises by one, the month becomes January and the day resets to 1.
        if (month.get(Calendar.MONTH) == month.getActualMaximum(Calendar.MONTH)) {
            month.set((month.get(Calendar.YEAR) + 1), month.getActualMinimum(Calendar.MONTH), 1);
        } else
            month.set(Calendar.MONTH, month.get(Calendar.MONTH) + 1);
    }

    private View.OnClickListener pagerCalendarListener = view -> {
        Utils.playAnimateButton(view);
        switch (view.getId()){
            case R.id.pager_calendar_prev:
                setPreviousMonth();
                refreshCalendar();
                break;
            case R.id.pager_calendar_current:

                int year = month.get(Calendar.YEAR);
                // This local is 1-based and hides the field, so the Calendar itself is reached as
                // this.month from here on.
                int month = this.month.get(Calendar.MONTH) + 1;

                MonthPicker picker = new MonthPicker(context, year, month);
                picker.setOnDismissListener(dialog -> {
                    if(picker.isOK){
                        // The calendar is only changed and rebuilt when the picker was confirmed
                        // and gave a different year or month; the picker's month is 1-based, hence
                        // the -1 below.
                        if(year != picker.selectedYear || month != picker.selectedMonth) {
                            this.month.set(Calendar.YEAR, picker.selectedYear);
                            this.month.set(Calendar.MONTH, picker.selectedMonth - 1);
                            refreshCalendar();
                        }
                    }
                });
                picker.show();

                break;
            case R.id.pager_calendar_next:
                setNextMonth();
                refreshCalendar();
                break;
        }
    };

    private View.OnLongClickListener pagerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()){
                case R.id.pager_calendar_prev:
                    month.set(Calendar.YEAR, month.get(Calendar.YEAR) - 1);
                    refreshCalendar();
                    break;
                case R.id.pager_calendar_next:
                    month.set(Calendar.YEAR, month.get(Calendar.YEAR) + 1);
                    refreshCalendar();
                    break;
            }
            // Returning true consumes the long press, so the short-click handler does not also
            // move the view by a month.
            return true;
        }
    };

    private String todayDateFomat(){
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private void PagerTime(View view){
        time_hour = view.findViewById(R.id.time_hour);
        time_op = view.findViewById(R.id.time_op);
        time_min = view.findViewById(R.id.time_min);
        time_am = view.findViewById(R.id.toggle_am);
        time_pm = view.findViewById(R.id.toggle_pm);

        TextView reset = view.findViewById(R.id.time_reset);

        time_hour.setOnClickListener(pagerTimeListener);
        time_min.setOnClickListener(pagerTimeListener);
        time_pm.setOnClickListener(pagerTimeListener);
        time_am.setOnClickListener(pagerTimeListener);
        reset.setOnClickListener(pagerTimeListener);

        if(is24hour){
            view.findViewById(R.id.time_24).setVisibility(View.VISIBLE);
            time_am.setVisibility(View.GONE);
            time_pm.setVisibility(View.GONE);
        }

        initTime();
        initKeyboard(view);
    }

    private void initTime() {
        // A time given by the caller is shown as a fixed value. Otherwise the current time is
        // shown and the live clock is started; initTimeSchedule itself does nothing when
        // selectedTime is set.
        if (!TextUtils.isEmpty(selectedTime)) {
            SetTimeText(selectedTime);
        } else {
            SetTimeText(todayTimeFormat());
        }
        initTimeSchedule();
    }

    /**
     * Expects HH:mm text. In 12-hour mode, hours 0 to 11 select AM and the rest select PM.
     * Midnight is shown as 00, noon stays 12, and later hours drop by 12 with zero padding: 15:07
     * becomes PM 03:07, and 00:05 becomes AM 00:05.
     */
    private void SetTimeText(String time){
        String[] set = time.split(":");
        String hour, min = set[1];
        if(is24hour){
            hour = set[0];
        }else{
            int hourOfDay = Integer.parseInt(set[0]);
            setCurrentAm(hourOfDay < 12);
            if(hourOfDay == 0) hour = "00";
            else {
                if(hourOfDay > 12) hourOfDay -= 12;
                hour = String.valueOf(hourOfDay);
                if(hourOfDay < 10) hour = "0" + hour;
            }
        }
        time_hour.setText(hour);
        time_min.setText(min);
    }

    private void setCurrentAm(boolean isAM){
        time_am.setSelected(isAM);
        time_pm.setSelected(!isAM);
    }

    private void initKeyboard(View v) {
        TextView btn0 = v.findViewById(R.id.time0);
        TextView btn1 = v.findViewById(R.id.time1);
        TextView btn2 = v.findViewById(R.id.time2);
        TextView btn3 = v.findViewById(R.id.time3);
        TextView btn4 = v.findViewById(R.id.time4);
        TextView btn5 = v.findViewById(R.id.time5);
        TextView btn6 = v.findViewById(R.id.time6);
        TextView btn7 = v.findViewById(R.id.time7);
        TextView btn8 = v.findViewById(R.id.time8);
        TextView btn9 = v.findViewById(R.id.time9);

        btn0.setOnClickListener(key -> appendNumber("0"));
        btn1.setOnClickListener(key -> appendNumber("1"));
        btn2.setOnClickListener(key -> appendNumber("2"));
        btn3.setOnClickListener(key -> appendNumber("3"));
        btn4.setOnClickListener(key -> appendNumber("4"));
        btn5.setOnClickListener(key -> appendNumber("5"));
        btn6.setOnClickListener(key -> appendNumber("6"));
        btn7.setOnClickListener(key -> appendNumber("7"));
        btn8.setOnClickListener(key -> appendNumber("8"));
        btn9.setOnClickListener(key -> appendNumber("9"));
    }

    /**
     * Each digit shifts the two-digit field left and adds the new digit on the right, with limits
     * so that only plausible values appear.
     */
    private void appendNumber(String number) {
        // The first digit after a toggle, a reset or opening the page stops the clock and types
        // into whichever field is selected, falling back to the hour.
        if(timeMode != 1 && timeMode != 2){
            setTimerCancel();
            if(time_min.isSelected()){
                timeMode = 2;
            }else{
                timeMode = 1;
                time_hour.setSelected(true);
            }
        }

        if(timeMode == 1){
            // Only the last digit on screen is kept, and it decides whether the new digit can
            // follow it. Here max is the highest allowed leading digit: 2 in 24-hour mode and 1 in
            // 12-hour mode.
            String str = time_hour.getText().toString().substring(1);
            int appended = Integer.parseInt(number);
            int cur = Integer.parseInt(str);
            int max = is24hour ? 2 : 1;
            // In 24-hour mode, "01" then 5 gives "15", and another 3 gives "03" because 5 cannot
            // lead. "02" then 4 gives "24", which later counts as 00, while "02" then 5 gives
            // "05". In 12-hour mode, "01" then 2 gives "12" and "01" then 3 gives "03".
            if(cur > max){
                time_hour.setText("0" + number);
            }else if(cur == max){
                if(appended > max*2){
                    time_hour.setText("0" +number);
                }else {
                    time_hour.setText(str + number);
                }
            }else{
                time_hour.setText(str + number);
            }
        }else if(timeMode == 2){
            String str = time_min.getText().toString().substring(1);
            int cur = Integer.parseInt(str);
            // A minute digit may only follow a leading digit of 0 to 5. For example, "05" then 9
            // gives "59", and a further 3 gives "03".
            if(cur < 6){
                time_min.setText(str + number);
            }else{
                time_min.setText("0"+number);
            }
        }
    }

    private void initTimeSchedule() {
        // A fixed time from the caller never starts the clock.
        if(!TextUtils.isEmpty(selectedTime)) return;
        cancelTimer();
        TimerTask timerTask = new MainTimerTask();
        mTimer = new Timer();
        // The task runs immediately and then every 500 ms; since each run toggles the colon, it
        // blinks once per second.
        mTimer.schedule(timerTask, 0, 500);
    }

    /**
     * Stops the live clock and drops any update already posted. It also makes the colon visible
     * again, since the blink may have left it hidden when the clock stopped.
     */
    private void setTimerCancel(){
        if(mTimer != null) mTimer.cancel();
        mHandler.removeCallbacks(mUpdateTimeTask);
        time_op.setVisibility(View.VISIBLE);
    }

    private void cancelTimer() {
        if (mTimer != null) mTimer.cancel();
    }

    private class MainTimerTask extends TimerTask {
        @Override
        public void run() {
            // The Timer runs on its own thread, so the view update is posted to mHandler rather
            // than run here.
            mHandler.post(mUpdateTimeTask);
        }
    }

    private Runnable mUpdateTimeTask = new Runnable() {
        boolean isOp = false;
        @Override
        public void run() {
            Date today = new Date();
            // One format gives the 0-23 hour, the 1-12 hour and the minutes together: at 15:03 it
            // yields "15", "03" and "03".
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:hh:mm", Locale.US);

            String[] time_Set = dateFormat.format(today).split(":");

            if(is24hour){
                if(time_Set[0].equals("24")) time_Set[1] = "00";
                time_hour.setText(time_Set[0]);
            }else{
                int hourOfDay = Integer.parseInt(time_Set[0]);
                // Before noon the AM toggle is selected, and midnight's 12 is shown as 00 to match
                // SetTimeText; from noon on PM is selected and the 1-12 hour is shown as it is.
                if(hourOfDay < 12) {
                    setCurrentAm(true);
                    if(time_Set[1].equals("12")) time_Set[1] = "00";
                }else{
                    setCurrentAm(false);
                }
                time_hour.setText(time_Set[1]);
            }
            time_min.setText(time_Set[2]);

            // : 갱신
            if(isOp) {
                time_op.setVisibility(View.INVISIBLE);
                isOp = false;
            }else {
                time_op.setVisibility(View.VISIBLE);
                isOp = true;
            }
        }
    };

    private View.OnClickListener pagerTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.playAnimateButton(view);
            switch (view.getId()){
                case R.id.time_hour:
                    setTimerCancel();
                    time_hour.setSelected(true);
                    time_min.setSelected(false);
                    timeMode = 1;
                    break;
                case R.id.time_min:
                    setTimerCancel();
                    time_hour.setSelected(false);
                    time_min.setSelected(true);
                    timeMode = 2;

                    // Choosing minutes normalises the hour already typed. In 24-hour mode 24
                    // becomes 00; in 12-hour mode AM keeps midnight as 00 and PM keeps noon as 12,
                    // matching the convention used for display.
                    if(is24hour){
                        if(time_hour.getText().toString().equals("24")) time_hour.setText("00");
                    }else{
                        if(time_am.isSelected()){
                            if(time_hour.getText().toString().equals("12")) time_hour.setText("00");
                        }else{
                            if(time_hour.getText().toString().equals("00")) time_hour.setText("12");
                        }
                    }
                    break;
                case R.id.toggle_am:
                    // Tapping the toggle that is already on does nothing. Switching to AM turns 12
                    // into 00, and switching to PM below turns 00 into 12.
                    if(time_am.isSelected()) return;
                    setTimerCancel();
                    setCurrentAm(true);
                    timeMode = 3;
                    if(time_hour.getText().toString().equals("12")) time_hour.setText("00");
                    break;
                case R.id.toggle_pm:
                    if(time_pm.isSelected()) return;
                    setTimerCancel();
                    setCurrentAm(false);
                    timeMode = 4;
                    if(time_hour.getText().toString().equals("00")) time_hour.setText("12");
                    break;
                case R.id.time_reset:
                    // Reset shows the caller's time again, or the current time with the clock
                    // restarted. Mode 5 makes the next digit choose a field afresh, and a second
                    // tap in a row is ignored.
                    if(timeMode == 5) return;
                    initTime();
                    timeMode = 5;
                    break;
            }
        }
    };

    /**
     * Always returns HH:mm. In 12-hour mode the AM or PM flag is joined to the shown hour and
     * minutes and parsed back into 24-hour form.
     */
    private String getTimeData(){
        String str;
        String hour = time_hour.getText().toString();
        String min = time_min.getText().toString();
        if(is24hour){
            if(hour.equals("24")) hour = "00";
            str = hour + ":" + min;
        }else{
            String amPm = time_am.isSelected() ? "AM" : "PM";
            str = ConvertTo24hour(amPm + ":" + hour + ":" + min);
        }
        return str;
    }

    /**
     * Parses text such as PM:03:07 with the aa:hh:mm pattern and reformats it as HH:mm, giving
     * 15:07. If parsing fails, an empty string is returned.
     */
    private String ConvertTo24hour(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("aa:hh:mm", Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);

        try {
            time = format.format(sdf.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
            time = "";
        }
        return time;
    }

    private String todayTimeFormat(){
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }


    private void PagerFolder(View view){
        folderList = view.findViewById(R.id.bottom_folderList);
        initFolder();
    }


    private void initFolder() {
        // The folder list is loaded from the shared database in the order the database call gives,
        // and sFolderId marks the row shown as selected.
        folderArray = Utils.db.getAllFolderPos();
        folderList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(RecyclerView.VERTICAL);
        folderList.setLayoutManager(manager);

        folderAdapter = new BottomFolderAdapter(context, folderArray, sFolderId);
        folderList.setAdapter(folderAdapter);
    }

    /**
     * This can only run after the folder page exists, because it reuses folderAdapter. It keeps
     * the highlighted id at sFolderId, which changes only on confirm.
     */
    public void UpdateFolderList() {
        folderArray = Utils.db.getAllFolderPos();
        folderAdapter.swapData(folderArray, sFolderId);
    }

    private class TabPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        private TabPagerAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // 지정된 위치에 페이지를 설정할때 호출
            switch (position) {
                case 0:
                    view = mInflater.inflate(R.layout.deco_bottom_folder, null);
                    PagerFolder(view);
                    break;
                case 1:
                    view = mInflater.inflate(R.layout.deco_bottom_calendar, null);
                    PagerCalendar(view);
                    break;
                case 2:
                    view = mInflater.inflate(R.layout.deco_bottom_time, null);
                    PagerTime(view);
                    break;
            }

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    @Override
    public void onClick(View view) {
        // Taps on the outer container dismiss the dialog with no button animation and report
        // nothing.
        if(view.getId() != R.id.bottom_container) Utils.playAnimateButton(view);
        if(view.getId() == R.id.positive){
            String time = getTimeData();
            // A time equal to the current minute is sent as an empty string, the same value that
            // makes the dialog show the live clock on its next opening.
            if(time.equals(todayTimeFormat())) time = "";
            ((DecoAddActivity) context).SetDialogDateData(selectedDate, time);

            sFolderId = folderAdapter.getSelectedFolderId();
            // The folder is reported only when the adapter's selection differs from the id the
            // dialog opened with.
            if(mFolderId != sFolderId) ((DecoAddActivity) context).SetDialogFolderData(sFolderId);
        }
        // The clock is stopped before dismissing so that the Timer thread does not keep posting
        // updates to views that are gone.
        cancelTimer();
        mHandler.removeCallbacks(mUpdateTimeTask);
        dismiss();
    }

    @Override
    protected void onStop() {
        // Back or cancel dismisses without onClick, so the live clock is stopped here as well.
        cancelTimer();
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onStop();
    }
}
