/*
 * Base of list screens over the memos that carry attachments of one tag. Rows are read from
 * Utils.db either for every month or for a single year and month. The subclass supplies the
 * adapter and the way it swaps or reverses rows. This class owns memoArray, the month state and
 * the toolbar, and reloads memoArray and calls swapData whenever the month, the monthly mode or an
 * edited memo changes. Taps reported through listItemClick open either the memo editor or the
 * full-screen viewer. On leaving, RESULT_OK is passed back only when a memo edit was saved.
 */
package com.priviria.photo;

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
import com.priviria.list.PinnedHeaderListView;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

/**
 * The files of one kind (tag, such as "〔img〕") attached to the memos, made like AudioListActivity
 * (its layout too): all or one month, a tap opens the files full screen, or the memo when the jump
 * button is on. The jump and month buttons are kept in the prefs prefix + "Jump" / "Monthly".
 */
public abstract class MediaListActivity<A extends RecyclerView.Adapter & PinnedHeaderListView.PinnedHeaderInterface>
        extends BaseActivity {
    /**
     * tag selects the attachments queried, prefs is the prefix of the two saved toggles, and title
     * is the string resource shown outside monthly mode.
     */
    private final String tag, prefs;
    private final int title;
    /**
     * mMonth runs from 1 to 12, unlike the zero-based Calendar.MONTH.
     */
    private int mYear, mMonth;
    /**
     * isUpdateView becomes true once the editor returned a saved memo, which makes backAction
     * report RESULT_OK.
     */
    private boolean isJump, isUpdateView;
    protected boolean isMonthly;
    private PinnedHeaderListView list;
    protected A listAdapter;
    protected ArrayList<Memo> memoArray = new ArrayList<>();
    private ErrorView list_empty;
    private TextView t_title, c_year, c_month;
    private ImageView t_jump, t_month, t_sortBy;
    private View t_ym;

    /**
     * Subclasses pass fixed values from a no-argument constructor.
     */
    protected MediaListActivity(String tag, String prefs, int title) {
        this.tag = tag;
        this.prefs = prefs;
        this.title = title;
    }

    /** The adapter over memoArray and isMonthly. */
    protected abstract A newAdapter();

    /** Shows memoArray and isMonthly. */
    protected abstract void swapData();

    /**
     * Called by the sort button after t_sortBy has been toggled. memoListArray applies the same
     * order again on every later reload.
     */
    protected abstract void reverseData();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        GregorianCalendar calendar = new GregorianCalendar();
        mYear = calendar.get(Calendar.YEAR);
        // The screen starts on the current month; adding 1 turns the zero-based Calendar month
        // into the 1 to 12 range used throughout.
        mMonth = calendar.get(Calendar.MONTH) + 1;
        // initToolbar must run before initUI, because memoListArray reads isMonthly and t_sortBy,
        // which are both set up there.
        initToolbar();
        initUI();
        backPressedCallback();
    }

    private void initToolbar() {
        t_title = findViewById(R.id.toolbar_title);
        t_jump = findViewById(R.id.toolbar_jump);
        t_ym = findViewById(R.id.toolbar_monthly);
        t_month = findViewById(R.id.toolbar_month);
        t_sortBy = findViewById(R.id.toolbar_sortBy);
        c_year = findViewById(R.id.calendar_year);
        c_month = findViewById(R.id.calendar_month);
        t_title.setText(getString(title));
        c_year.setText(String.valueOf(mYear));
        c_month.setText(DateUtils.format5(String.valueOf(mMonth)));
        // With the prefix "photoList" the keys are "photoListJump" and "photoListMonthly".
        isJump = Utils.pref.getBoolean(prefs + "Jump", false);
        t_jump.setSelected(isJump);
        isMonthly = Utils.pref.getBoolean(prefs + "Monthly", false);
        titleYmVisibility();
    }

    private void titleYmVisibility() {
        t_title.setVisibility(isMonthly ? View.GONE : View.VISIBLE);
        t_ym.setVisibility(isMonthly ? View.VISIBLE : View.GONE);
        t_month.setSelected(isMonthly);
    }

    private void initUI() {
        list = findViewById(R.id.audioList);
        list_empty = findViewById(R.id.audio_empty);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this));
        // memoArray must be filled before newAdapter, which is built over it.
        memoListArray();
        listAdapter = newAdapter();
        list.setPinnedHeaderInterface(listAdapter);
        list.setAdapter(listAdapter);
        // The adapter's count decides, not memoArray's size; PhotoListAdapter, for one, leaves out
        // memos without photos.
        emptyList(listAdapter.getItemCount() == 0);
    }

    private void emptyList(boolean show) {
        list_empty.setVisibility(show ? View.VISIBLE : View.GONE);
        list.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void memoListArray() {
        // The monthly key is the year, a hyphen, and the month passed through Utils.doubleString.
        memoArray = isMonthly ?
                Utils.db.getMonthlyMemoAttachedFiles(tag, mYear + "-" + Utils.doubleString(mMonth), 0) :
                Utils.db.getAllMemoAttachedFiles(tag, 0);
        // The sort toggle is not saved, so each screen opens in database order. While it is
        // selected, every reload reverses the fresh list again.
        if (t_sortBy.isSelected()) Collections.reverse(memoArray);
    }

    private void UpdateListByDate() {
        c_year.setText(String.valueOf(mYear));
        c_month.setText(DateUtils.format5(String.valueOf(mMonth)));
        UpdateList();
    }

    private void UpdateList() {
        memoListArray();
        swapData();
        Utils.playLayoutAnimation(this, list, 1);
        emptyList(listAdapter.getItemCount() == 0);
    }

    protected void listItemClick(int position, String date, ArrayList<String> files, Memo memo) {
        // t_jump's selected state mirrors isJump, which is set both at start and on each toggle.
        if (t_jump.isSelected()) {
            // The editor reads the memo from the shared Utils.mMemoArray, at position 0 of this
            // one-item list.
            Utils.mMemoArray = new ArrayList<>(Collections.singletonList(memo));
            Intent intent = new Intent(this, DecoAddActivity.class);
            intent.putExtra("memo_mode", 1);
            intent.putExtra("position", 0);
            intent.putExtra("mimeType", tag);
            // Request code 100 is the only one onActivityResult reloads for; code 102 from the
            // viewer only clears the lock flag.
            Utils.callActivityForResult(this, intent, 100);
        } else {
            Intent intent = new Intent(this, PhotoFullScreenActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("date", date);
            intent.putStringArrayListExtra("photoArray", files);
            Utils.callActivityForResult(this, intent, 102);
        }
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
                    // Nothing reloads when the picker is cancelled or the same month is picked
                    // again. A year outside 1900 to 2100 is refused with a toast and the month
                    // stays as it was.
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
                // Stepping back from month 1 of year Y gives month 12 of Y - 1.
                if (mMonth <= 1) {
                    mMonth = 12;
                    mYear--;
                } else {
                    mMonth--;
                }
                UpdateListByDate();
                break;
            case R.id.list_ym_next:
                // mMonth > 11 means month 12, which wraps to month 1 of the following year.
                if (mMonth > 11) {
                    mMonth = 1;
                    mYear++;
                } else {
                    mMonth++;
                }
                UpdateListByDate();
                break;
            case R.id.toolbar_jump:
                // The assignment inside the call flips isJump and saves the new value in one step.
                Utils.savePrefs(prefs + "Jump", isJump = !isJump);
                t_jump.setSelected(isJump);
                break;
            case R.id.toolbar_month:
                Utils.savePrefs(prefs + "Monthly", isMonthly = !isMonthly);
                titleYmVisibility();
                // Switching modes reloads from the database because the two modes run different
                // queries.
                UpdateList();
                break;
            case R.id.toolbar_sortBy:
                // The selected state is the only record of the sort order, and memoListArray reads
                // it on each reload.
                t_sortBy.setSelected(!t_sortBy.isSelected());
                reverseData();
                Utils.playLayoutAnimation(this, list, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a saved edit from the memo editor triggers the reload and the later RESULT_OK.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            UpdateList();
            isUpdateView = true;
        }
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    private void backPressedCallback() {
        // System back goes through backAction too, so it returns the same result as the close
        // button.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // Without a saved edit the result is left unset, which an activity reports as
        // RESULT_CANCELED.
        if (isUpdateView) {
            setResult(RESULT_OK, getIntent());
        }
        finish();
    }
}
