/*
 * Shows a searchable list of memos and narrows it by typed text, a favorites toggle and the
 * choices from a filter dialog. Each trigger (a keystroke, the favorite button, a new filter
 * result or a return from the editor) ends in updateSearch. updateSearch queries Utils.db with the
 * current text, the date bounds, the filter lists and the favorite flag, then swaps the result
 * into SearchAdapter. Filter state lives in fields, so every query combines all criteria set so
 * far. The slider pair is kept raw for reopening the dialog and is also converted to date strings
 * by getFromDate and getToDate.
 */
package com.priviria.group2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.SearchFilterDialog;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.errorview.ErrorView;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class SearchActivity extends BaseActivity {
    /**
     * These sentinels go into from and to when the slider sits at either end, and they are passed
     * to the query as they are instead of a date.
     */
    private static final String MIN = "min";
    private static final String MAX = "max";

    private EditText s_input;
    private ImageView s_filter;
    private TextView s_favorite;
    private RecyclerView searchList;
    private ErrorView searchEmpty;
    private SearchAdapter searchAdapter;

    /**
     * This is the current query result. The adapter holds this same list object, and updateSearch
     * replaces the field with each new query's list.
     */
    private ArrayList<Memo> searchArray = new ArrayList<>();

    /**
     * These filter choices start empty and are replaced by setSearchFilterResult. They are passed
     * into every new filter dialog so it opens with the previous selection.
     */
    private ArrayList<String> fileArray = new ArrayList<>();
    private ArrayList<String> colorArray = new ArrayList<>();
    private ArrayList<String> patternArray = new ArrayList<>();
    private ArrayList<String> fontArray = new ArrayList<>();
    private ArrayList<Folder> folderArray = new ArrayList<>();
    /**
     * These are raw slider positions on a 0 to 100 scale. The defaults cover the whole range,
     * which matches from and to starting as MIN and MAX.
     */
    private float leftValue = 0, rightValue = 100;
    private String from = MIN, to = MAX;
    /**
     * This is set once an opened memo returns RESULT_OK with data, so that backAction reports a
     * change to the caller.
     */
    private boolean isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list);

        // initToolbar attaches the text listener before initUI creates the adapter, which is why
        // updateSearch checks for a null adapter.
        findViews();
        initToolbar();
        initUI();

        backPressedCallback();
    }

    private void findViews() {
        searchList = findViewById(R.id.searchList);
        searchEmpty = findViewById(R.id.search_empty);
    }

    private void initToolbar() {
        s_input = findViewById(R.id.search_input);
        s_filter = findViewById(R.id.search_filter);
        s_favorite = findViewById(R.id.search_favorite);

        s_input.addTextChangedListener(new AutoTextChangedListener(this));
        s_input.requestFocus();

        s_filter.setOnClickListener(v -> {
            // The dialog gets the live lists and slider values on every open, so it starts from
            // the active filter.
            SearchFilterDialog filterDialog = new SearchFilterDialog(SearchActivity.this,
                    fileArray, colorArray, patternArray, fontArray, folderArray, leftValue, rightValue);
            filterDialog.setOnDismissListener(dialog -> filterDialog.setFilterData());
            filterDialog.show();
        });

        s_favorite.setOnClickListener(v -> {
            Utils.playAnimateButton(v);
            // updateSearch reads the favorites-only flag straight from this view's selected state.
            // The label color is switched to match that state.
            s_favorite.setSelected(!s_favorite.isSelected());
            s_favorite.setTextColor(s_favorite.isSelected()
                    ? ContextCompat.getColor(SearchActivity.this, R.color.white_background)
                    : ContextCompat.getColor(SearchActivity.this, R.color.deco_grey_white));
            updateSearch();
            Utils.playLayoutAnimation(SearchActivity.this, searchList, 1);
        });

        findViewById(R.id.search_cancel).setOnClickListener(v -> {
            // When text is present, clearing it fires onTextChanged, which reruns the search. Only
            // an already empty field closes the screen.
            if (!TextUtils.isEmpty(s_input.getText().toString().trim())) {
                s_input.setText("");
                Utils.playLayoutAnimation(SearchActivity.this, searchList, 1);
            } else {
                backAction();
            }
        });
    }

    private void initUI() {
        searchList.setHasFixedSize(true);
        searchList.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
        searchList.setItemAnimator(null);

        // The screen opens with this unfiltered load. The first updateSearch replaces it with a
        // filtered query.
        this.searchArray = Utils.db.getAllMemoLimit(0);
        this.searchAdapter = new SearchAdapter(this, Glide.with(this), searchArray);
        searchList.setAdapter(searchAdapter);

        Utils.playLayoutAnimation(this, searchList, 1);
        emptySearch();
    }

    private void emptySearch() {
        boolean isArrayEmpty = searchArray.isEmpty();
        searchEmpty.setVisibility(isArrayEmpty ? View.VISIBLE : View.GONE);
        searchList.setVisibility(isArrayEmpty ? View.GONE : View.VISIBLE);
    }

    public void setSearchFilterResult(ArrayList<String> fileArray, ArrayList<String> colorArray, ArrayList<String> patternArray,
                                      ArrayList<String> fontArray, ArrayList<Folder> folderArray, float leftValue, float rightValue) {
        this.fileArray = fileArray;
        this.colorArray = colorArray;
        this.patternArray = patternArray;
        this.fontArray = fontArray;
        this.folderArray = folderArray;
        this.leftValue = leftValue;
        this.rightValue = rightValue;

        this.from = getFromDate(leftValue);
        this.to = getToDate(rightValue);

        boolean isEmpty = fileArray.isEmpty() && colorArray.isEmpty() && patternArray.isEmpty()
                && fontArray.isEmpty() && folderArray.isEmpty();
        // These use the same thresholds as getFromDate and getToDate. The filter icon is therefore
        // selected exactly when some list is non-empty or a date bound is not the MIN or MAX
        // sentinel.
        boolean isMin = leftValue < 0.48;
        boolean isMax = rightValue > 99.52;

        s_filter.setSelected(!isEmpty || !isMin || !isMax);
        updateSearch();
        Utils.playLayoutAnimation(this, searchList, 1);
    }

    public void updateSearch() {
        // Nothing happens until initUI has created the adapter.
        if (searchAdapter != null) {
            String input = s_input.getText().toString().trim();
            // The trimmed text is used for the query and also handed to the adapter, so the
            // highlighting matches what was searched.
            searchArray = Utils.db.fetchMemoByFilter(
                    input, from, to, fileArray, colorArray, patternArray,
                    fontArray, folderArray, s_favorite.isSelected());
            searchAdapter.setInput(input);
            searchAdapter.swapData(searchArray);
            emptySearch();
        }
    }


    /**
     * Maps a slider value to the first day of a month within 48 months, starting in January of the
     * year three before the current one. For value 60, addDate is 28.8, the year is startYear plus
     * 2 (2.4 truncated) and the month is 5 (4.8 plus 1, truncated), so the result is the 1st of
     * May. Values below 0.48 return MIN, and values above 99.52 return January 1st of startYear
     * plus 4.
     */
    private String getFromDate(float value) {
        String result;
        Calendar c = Calendar.getInstance();
        int startYear = c.get(Calendar.YEAR) - 3;
        int year, month;

        if (value < 0.48) {
            return MIN;
        } else {
            if (value > 99.52) {
                result = (startYear + 4) + "-01-01";
            } else {
                float addDate = (value * 48) / 100;
                year = (int) (startYear + (addDate / 12));
                month = (int) ((addDate % 12) + 1);
                result = year + "-" + Utils.doubleString(month) + "-" + "01";
            }
        }
        return result;
    }

    /**
     * Maps a slider value to the last day of its month, using the same 48-month arithmetic as
     * getFromDate, so a from and a to on the same step cover that whole month. Values above 99.52
     * return MAX. Values below 0.48 return the end of December of the year before startYear, so
     * the range ends before the first month.
     */
    private String getToDate(float value) {
        String result;
        Calendar c = Calendar.getInstance();
        int startYear = c.get(Calendar.YEAR) - 3;
        int year, month;

        if (value > 99.52) {
            return MAX;
        } else {
            if (value < 0.48) {
                year = startYear - 1;
                month = 12;
            } else {
                float addDate = (value * 48) / 100;
                year = (int) (startYear + (addDate / 12));
                month = (int) ((addDate % 12) + 1);
            }
            // Calendar months are zero-based, hence month - 1. getActualMaximum then yields 28 to
            // 31. For example, value 2.5 gives addDate 1.2 and month 2, so the range ends on the
            // 28th or 29th.
            c.set(year, month - 1, 1);
            int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            // The day needs no zero padding because the last day of every month has two digits.
            result = year + "-" + Utils.doubleString(month) + "-" + maxDay;
        }
        return result;
    }

    /**
     * Every text change reruns the full query, so the results follow each keystroke. The other two
     * callbacks do nothing.
     */
    public class AutoTextChangedListener implements TextWatcher {
        Context context;

        public AutoTextChangedListener(Context context) {
            this.context = context;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                updateSearch();
            } catch (Exception e) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * SearchAdapter's row click calls this with the adapter's current list. The list travels
     * through the static Utils.mMemoArray rather than the intent, and position indexes that list.
     */
    public void SearchListItemClick(ArrayList<Memo> mMemoArray, int position) {
        Utils.mMemoArray = mMemoArray;
        Intent intent = new Intent(SearchActivity.this, DecoAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);
        intent.putExtra("input", searchAdapter.getInput());
        // Request code 100 is the one onActivityResult checks.
        Utils.callActivityForResult(SearchActivity.this, intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return that carries data refreshes the list and marks the screen as
        // changed.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                updateSearch();
                isUpdateView = true;
            }
        }
        // This flag is cleared on every result, whatever the request code or outcome.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    /**
     * The callback is registered enabled, so the system back action always goes through
     * backAction.
     */
    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    backAction();
                }
            }
        );
    }

    private void backAction() {
        // The launching intent is sent back as the result only after an edit came back. Otherwise
        // the activity finishes without setting a result.
        if (isUpdateView) {
            setResult(RESULT_OK, getIntent());
        }
        finish();
    }
}
