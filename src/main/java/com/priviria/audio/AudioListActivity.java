/*
 * Lists memos that have recorded audio attached in a RecyclerView, showing either all of them or
 * only one chosen month, and swaps in an empty view when there are no rows. onCreate runs initDate
 * before initToolbar, which writes the year and month labels, and initToolbar before initUI,
 * because memoListArray reads isMonthly and t_sortBy's selected state. Toolbar clicks change the
 * month, the monthly mode, the jump switch or the sort order, and each path ends by reloading or
 * reversing the adapter's data. Tapping a row opens the diary editor only in jump mode, and that
 * editor's result decides whether this screen reports RESULT_OK on exit.
 */
package com.priviria.audio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.MonthPicker;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.errorview.ErrorView;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class AudioListActivity extends BaseActivity {
    /**
     * mMonth is 1-based (January is 1), unlike Calendar.MONTH.
     */
    private int mYear, mMonth;
    /**
     * isJump and isMonthly mirror saved preferences; isUpdateView is set once the editor returns
     * OK, so backAction reports RESULT_OK.
     */
    boolean isJump, isMonthly, isUpdateView;
    private RecyclerView audioList;
    private AudioListAdapter audioListAdapter;
    ArrayList<Memo> memoArray = new ArrayList<>();
    private ErrorView audio_empty;
    private TextView t_title, c_year, c_month;
    private ImageView t_jump, t_month, t_sortBy;
    private View t_ym;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        initDate();
        initToolbar();
        initUI();
        backPressedCallback();
    }

    private void initDate() {
        GregorianCalendar calendar = new GregorianCalendar();
        mYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so March comes back as 2 and is stored as 3.
        mMonth = calendar.get(Calendar.MONTH) + 1;
    }

    private void initToolbar() {
        t_title = findViewById(R.id.toolbar_title);
        t_jump = findViewById(R.id.toolbar_jump);
        t_ym = findViewById(R.id.toolbar_monthly);
        t_month = findViewById(R.id.toolbar_month);
        t_sortBy = findViewById(R.id.toolbar_sortBy);
        c_year = findViewById(R.id.calendar_year);
        c_month = findViewById(R.id.calendar_month);
        t_title.setText(getString(R.string.memo_088));
        c_year.setText(String.valueOf(mYear));
        c_month.setText(DateUtils.format5(String.valueOf(mMonth)));
        // Jump and monthly mode persist in preferences, but sort order does not: t_sortBy starts
        // unselected on each launch.
        isJump = Utils.pref.getBoolean("audioListJump", false);
        t_jump.setSelected(isJump);
        isMonthly = Utils.pref.getBoolean("audioListMonthly", false);
        titleYmVisibility();
    }

    private void titleYmVisibility() {
        t_title.setVisibility(isMonthly ? View.GONE : View.VISIBLE);
        t_ym.setVisibility(isMonthly ? View.VISIBLE : View.GONE);
        t_month.setSelected(isMonthly);
    }

    private void initUI() {
        audioList = findViewById(R.id.audioList);
        audio_empty = findViewById(R.id.audio_empty);
        audioList.setHasFixedSize(true);
        audioList.setLayoutManager(new LinearLayoutManager(this));
        memoListArray();
        audioListAdapter = new AudioListAdapter(this, memoArray, isMonthly);
        audioList.setAdapter(audioListAdapter);
        emptyAudioList(audioListAdapter.getItemCount() == 0);
    }

    private void emptyAudioList(boolean show) {
        audio_empty.setVisibility(show ? View.VISIBLE : View.GONE);
        audioList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Assigns a fresh list from the database rather than refilling the old one, so the adapter
     * only sees it through its constructor or swapData. In monthly mode the key is the year, a
     * dash and Utils.doubleString of the month.
     */
    private void memoListArray() {
        memoArray = isMonthly ?
                Utils.db.getMonthlyMemoAttachedFiles("〔rec〕", mYear + "-" + Utils.doubleString(mMonth), 0) :
                Utils.db.getAllMemoAttachedFiles("〔rec〕", 0);
        // Reapplying the reversal after every query keeps the chosen order across month changes
        // and mode switches.
        if (t_sortBy.isSelected()) Collections.reverse(memoArray);
    }

    private void UpdateListByDate() {
        c_year.setText(String.valueOf(mYear));
        c_month.setText(DateUtils.format5(String.valueOf(mMonth)));
        UpdateAudioList();
    }

    public void UpdateAudioList() {
        // Skips calls that arrive before initUI has built the adapter.
        if (audioListAdapter != null) {
            memoListArray();
            audioListAdapter.swapData(memoArray, isMonthly);
            Utils.playLayoutAnimation(this, audioList, 1);
            emptyAudioList(audioListAdapter.getItemCount() == 0);
        }
    }

    /**
     * Taps do nothing unless jump mode is on.
     */
    public void audioListItemClick(Memo data) {
        if (t_jump.isSelected()) {
            jumpDiary(data);
        }
    }

    public void jumpDiary(Memo memo) {
        // The editor receives the memo through a static one-element list, and the position extra
        // of 0 points at it.
        Utils.mMemoArray = new ArrayList<>(Collections.singletonList(memo));
        Intent intent = new Intent(this, DecoAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", 0);
        intent.putExtra("mimeType", "〔rec〕");
        // Request code 100 is the one onActivityResult checks.
        Utils.callActivityForResult(this, intent, 100);
    }

    public void toolbar(View v) {
        switch (v.getId()) {
            case R.id.toolbar_close:
                backAction();
                break;
            case R.id.calendar_ym:
                MonthPicker monthPicker = new MonthPicker(this, mYear, mMonth);
                monthPicker.setOnDismissListener(dialogInterface -> {
                    int selectYear = monthPicker.selectedYear;
                    int selectMonth = monthPicker.selectedMonth;
                    // Acts only on a confirmed, different month. A year outside 1900 to 2100 shows
                    // a toast and keeps the current month.
                    if (monthPicker.isOK && (mYear != selectYear || mMonth != selectMonth)) {
                        if (selectYear < 1900 || selectYear > 2100) {
                            Utils.showToast(this, getString(R.string.N_disabledString));
                        } else {
                            mYear = selectYear;
                            mMonth = selectMonth;
                            UpdateListByDate();
                        }
                    }
                });
                monthPicker.show();
                break;
            case R.id.list_ym_prev:
                // Wraps backwards across the year, so January 2024 becomes December 2023.
                if (mMonth <= 1) {
                    mMonth = 12;
                    mYear--;
                } else {
                    mMonth--;
                }
                UpdateListByDate();
                break;
            case R.id.list_ym_next:
                // mMonth above 11 means December, so December 2024 becomes January 2025.
                if (mMonth > 11) {
                    mMonth = 1;
                    mYear++;
                } else {
                    mMonth++;
                }
                UpdateListByDate();
                break;
            case R.id.toolbar_jump:
                // The assignment inside the call flips the flag and saves the new value in one
                // step.
                Utils.savePrefs("audioListJump", isJump = !isJump);
                t_jump.setSelected(isJump);
                break;
            case R.id.toolbar_month:
                // The mode decides which query memoListArray runs, so the list is reloaded, not
                // just redrawn.
                Utils.savePrefs("audioListMonthly", isMonthly = !isMonthly);
                titleYmVisibility();
                UpdateAudioList();
                break;
            case R.id.toolbar_sortBy:
                // Reverses the adapter's rows in place without a new query; the selected state
                // makes the next reload come out reversed too.
                t_sortBy.setSelected(!t_sortBy.isSelected());
                audioListAdapter.reverseData();
                Utils.playLayoutAnimation(this, audioList, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // isUpdateView is set on any OK result, even when no file changed, while the list reloads
        // only when isUpdateFile is true.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            boolean isUpdateFile = data.getBooleanExtra("isUpdateFile", false);
            if (isUpdateFile) UpdateAudioList();
            isUpdateView = true;
        }
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioListAdapter != null) {
            // Playback stops whenever the screen leaves the foreground.
            audioListAdapter.pauseAllAudio();
        }
    }

    private void backPressedCallback() {
        this.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // Audio is released before finishing, and the result is set before finish so the caller
        // receives it.
        if (audioListAdapter != null) audioListAdapter.removeAllAudio();
        if (isUpdateView) {
            setResult(RESULT_OK, getIntent());
        }
        finish();
    }
}
