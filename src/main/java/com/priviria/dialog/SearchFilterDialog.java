/*
 * Lets the user choose search filters, starting from the selections the search screen passes in: a
 * date range on a two-thumb bar, five file buttons, colour and pattern tiles, fonts and folders.
 * The constructor keeps the passed lists as working lists and also takes cloned snapshots of them.
 * onCreate wires each control so that a tap adds or removes its tag or item in a working list or
 * in an adapter's selection. setFilterData reads the font and folder selections from the two
 * adapters and compares all values with the snapshots and with the date texts captured at startup.
 * It hands the values to SearchActivity only when something changed, and the reset button empties
 * the working lists and clears the visible selections.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.group2.SearchActivity;
import com.priviria.lib.imagepicker.widget.GridSpacingItemDecoration;
import com.priviria.sqlite.table.Folder;
import com.priviria.utils.DateUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The context must be a SearchActivity, because setFilterData casts it to deliver results. The
 * font adapter is created only for premium users, and the font-adapter calls from reset and
 * setFilterData are guarded by Utils.isPremium().
 */
public class SearchFilterDialog extends Dialog {

    private Context context;
    private RangeSeekBar rangeSeekBar;
    private TextView dateFrom, dateTo;
    /**
     * Bar positions on a 0 to 100 scale; reset sets 0 and 100, and onRangeChanged keeps them
     * current.
     */
    private float leftValue, rightValue;
    /**
     * Date texts shown right after setup. isEqualsFilter compares the current texts to these, so a
     * date change counts only when the displayed month changes: moving a thumb from 25 to 25.5
     * gives month 12.24, which still shows January, so the filter stays equal.
     */
    private String obj_from, obj_to;

    private TextView filter_1_1, filter_1_2, filter_1_3, filter_1_4, filter_1_5;
    private TableLayout colorTable, patternTable;
    private RecyclerView fontList, folderList;
    private FolderAdapter folderAdapter;
    private FontAdapter fontAdapter;

    /**
     * Until reset replaces them, these are the same list objects the caller passed in, so tile and
     * button toggles also change the caller's lists.
     */
    private ArrayList<String> fileArray,  colorArray, patternArray, fontArray;
    /**
     * Snapshots made with ArrayList.clone, a shallow copy, so Folder elements are shared with the
     * working list; the folder comparison uses only ids.
     */
    private ArrayList<String> objFileArray,  objColorArray, objPatternArray, objFontArray;
    private ArrayList<Folder> folderArray;
    private ArrayList<Folder> objFolderArray;

    private static final String MIN = "min";
    private static final String MAX = "max";
    /**
     * Filled by filterDateRange; setRangeSeekBarValue parses index 1 as a year, so it must be set
     * before any range change is handled.
     */
    private String[] tickLabels;

    /**
     * Every list argument must be non-null, since clone is called on each one.
     */
    public SearchFilterDialog(@NonNull Context context, ArrayList<String> mFileArray, ArrayList<String> mColorArray,
                              ArrayList<String> mPatternArray, ArrayList<String> mFontArray, ArrayList<Folder> mFolderArray, float mLeftValue, float mRightValue) {
        super(context, R.style.BottomPager);
        this.context = context;

        this.fileArray = mFileArray;
        this.colorArray = mColorArray;
        this.patternArray = mPatternArray;
        this.fontArray = mFontArray;
        this.folderArray = mFolderArray;
        this.leftValue = mLeftValue;
        this.rightValue = mRightValue;

        // The snapshots are taken before any UI interaction, so they record the state the dialog
        // opened with.
        this.objFileArray = (ArrayList<String>) mFileArray.clone();
        this.objColorArray = (ArrayList<String>) mColorArray.clone();
        this.objPatternArray = (ArrayList<String>) mPatternArray.clone();
        this.objFontArray = (ArrayList<String>) mFontArray.clone();
        this.objFolderArray = (ArrayList<Folder>) mFolderArray.clone();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search_filter);

        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        // All views are looked up before the filter setup methods run, because those methods read
        // and change them right away.
        rangeSeekBar = findViewById(R.id.rangeSeekBar);
        dateFrom = findViewById(R.id.date_from);
        dateTo = findViewById(R.id.date_to);

        filter_1_1 = findViewById(R.id.filter_1_1);
        filter_1_2 = findViewById(R.id.filter_1_2);
        filter_1_3 = findViewById(R.id.filter_1_3);
        filter_1_4 = findViewById(R.id.filter_1_4);
        filter_1_5 = findViewById(R.id.filter_1_5);

        colorTable = findViewById(R.id.filter_color_table);
        patternTable = findViewById(R.id.filter_pattern_table);
        fontList = findViewById(R.id.filter_font_list);
        folderList = findViewById(R.id.filter_folder_list);

        // The order matters: filterDateRange sets tickLabels before the range listener can fire,
        // and filterUserFont and filterCategory create the adapters that the reset handler calls
        // later.
        filterDateRange();
        filterFiles();
        filterColor();
        filterPattern();
        filterUserFont();
        filterCategory();

        // The save button only dismisses; collecting and delivering the results happens in the
        // public setFilterData.
        findViewById(R.id.filter_save).setOnClickListener(filterItemListener);
        findViewById(R.id.filter_reset).setOnClickListener(filterItemListener);

    }

    /**
     * One listener serves save, reset and the five file buttons, choosing the action by view id.
     */
    private View.OnClickListener filterItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.playAnimateButton(view);
            switch (view.getId()) {
                case R.id.filter_save: {
                    dismiss();
                    break;
                }
                case R.id.filter_reset: {
                    // Reset assigns fresh lists instead of clearing the old ones, so the caller's
                    // lists stay as they were, and later toggles go into the new lists. The
                    // snapshots are kept, so isEqualsFilter still compares against the opening
                    // state.
                    fileArray = new ArrayList<>();
                    colorArray = new ArrayList<>();
                    patternArray = new ArrayList<>();
                    fontArray = new ArrayList<>();
                    folderArray = new ArrayList<>();

                    // 0 and 100 are the ends of the bar, so the full range is selected and both
                    // dates show MIN and MAX.
                    leftValue = 0f;
                    rightValue = 100f;

                    // The lists are already empty, so this loop only clears the selected state of
                    // each colour tile inside each TableRow.
                    for (int i = 0; i < colorTable.getChildCount(); i++) {
                        View rowElement = colorTable.getChildAt(i);
                        if (rowElement instanceof TableRow) {
                            TableRow row = (TableRow) rowElement;
                            for (int j = 0; j < row.getChildCount(); j++) {
                                View cellElement = row.getChildAt(j);
                                if (cellElement instanceof ImageView) {
                                    ImageView cell = (ImageView) cellElement;
                                    if (cell.isSelected())
                                        cell.setSelected(false);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < patternTable.getChildCount(); i++) {
                        View rowElement = patternTable.getChildAt(i);
                        if (rowElement instanceof TableRow) {
                            TableRow row = (TableRow) rowElement;
                            for (int j = 0; j < row.getChildCount(); j++) {
                                View cellElement = row.getChildAt(j);
                                if (cellElement instanceof ImageView) {
                                    ImageView cell = (ImageView) cellElement;
                                    if (cell.isSelected())
                                        cell.setSelected(false);
                                }
                            }
                        }
                    }

                    // fontAdapter is null for non-premium users because filterUserFont skips
                    // creating it.
                    if (Utils.isPremium())
                        fontAdapter.initSelection();
                    // initSelection replaces the selection map and rebinds every row with the
                    // "selection" payload.
                    folderAdapter.initSelection();

                    setDefaultFileSelected();
                    // Moves both thumbs back to the ends to match the reset values.
                    rangeSeekBar.setProgress(leftValue, rightValue);

                    break;
                }
                case R.id.filter_1_1: {
                    // Each file button toggles itself and adds or removes its tag in fileArray.
                    setFileFilterSelected(filter_1_1);
                    break;
                }
                case R.id.filter_1_2: {
                    setFileFilterSelected(filter_1_2);
                    break;
                }
                case R.id.filter_1_3: {
                    setFileFilterSelected(filter_1_3);
                    break;
                }
                case R.id.filter_1_4: {
                    setFileFilterSelected(filter_1_4);
                    break;
                }
                case R.id.filter_1_5: {
                    setFileFilterSelected(filter_1_5);
                    break;
                }
            }
        }
    };

    private void filterDateRange() {
        // Puts the thumbs at the incoming positions before labels and text are set.
        rangeSeekBar.setProgress(leftValue, rightValue);

        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int lastYear = currentYear-1;
        // The three inner tick labels are the current year and the two before it.
        int beforeYear = currentYear-2;

        // Five labels: MIN, then the three years in ascending order, then MAX.
        tickLabels = new String[]{MIN,
                String.valueOf(beforeYear),
                String.valueOf(lastYear),
                String.valueOf(currentYear),
                MAX};
        rangeSeekBar.setTickMarkTextArray(tickLabels);
        // tickLabels must be assigned before this call, because setRangeSeekBarValue parses
        // tickLabels[1] as its base year.
        setRangeSeekBarValue(leftValue, rightValue);

        // Read after setRangeSeekBarValue has written the opening texts, so these hold the
        // starting date range.
        obj_from = dateFrom.getText().toString();
        obj_to = dateTo.getText().toString();

        rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // The callback parameters shadow the dialog's fields, so the qualified names are
                // needed to store the new positions.
                SearchFilterDialog.this.leftValue = leftValue;
                SearchFilterDialog.this.rightValue = rightValue;
                setRangeSeekBarValue(leftValue, rightValue);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });
    }

    // Maps the 0-100 bar position onto 48 months, counted from the year before tickLabels[1]
    private void setRangeSeekBarValue(float leftValue, float rightValue) {
        // Positions below 0.48 show MIN and above 99.52 show MAX; the thresholds sit the same
        // distance from each end of the 0 to 100 scale.
        if (leftValue < 0.48) {
            dateFrom.setText(MIN);
        } else if (leftValue > 99.52) {
            dateFrom.setText(MAX);
        } else {
            // Bar units scale by 48/100 into months counted from January of the year before
            // tickLabels[1]. With tickLabels[1] = Y, 25 gives month 12.0, year Y, month 1, and 75
            // gives month 36.0, year Y+2, month 1, so the inner values fall on January of the
            // three labelled years.
            float month = ((leftValue * 48) / 100);
            // Another trace with tickLabels[1] = Y: position 60 gives month 28.8, year (int)(Y - 1
            // + 2.4) = Y + 1, and real_month (int)(4.8 + 1) = 5, so the text is May of Y + 1.
            int year = (int) (Integer.parseInt(tickLabels[1]) - 1 + month / 12);
            int real_month = (int) (month % 12 + 1);
            dateFrom.setText(DateUtils.format(year, real_month));
        }
        if (rightValue < 0.48) {
            dateTo.setText(MIN);
        } else if (rightValue > 99.52) {
            dateTo.setText(MAX);
        } else {
            // Same mapping as the left thumb, applied to the right thumb and the to-date text.
            float month = (rightValue * 48 / 100);
            int year = (int) (Integer.parseInt(tickLabels[1]) - 1 + month / 12);
            int real_month = (int) (month % 12 + 1);
            dateTo.setText(DateUtils.format(year, real_month));
        }
    }

    private void filterFiles() {
        // Entries "1" to "5" preselect the matching file button; any other value is ignored.
        if (!fileArray.isEmpty()) {
            for (String image_id : fileArray) {
                switch (image_id) {
                    case "1": {
                        filter_1_1.setSelected(true);
                        break;
                    }
                    case "2": {
                        filter_1_2.setSelected(true);
                        break;
                    }
                    case "3": {
                        filter_1_3.setSelected(true);
                        break;
                    }
                    case "4": {
                        filter_1_4.setSelected(true);
                        break;
                    }
                    case "5": {
                        filter_1_5.setSelected(true);
                        break;
                    }
                }
            }
        }

        // The first four file buttons are always clickable.
        filter_1_1.setOnClickListener(filterItemListener);
        filter_1_2.setOnClickListener(filterItemListener);
        filter_1_3.setOnClickListener(filterItemListener);
        filter_1_4.setOnClickListener(filterItemListener);

        // The fifth button becomes visible and clickable only for premium users.
        if (Utils.isPremium()) {
            filter_1_5.setOnClickListener(filterItemListener);
            filter_1_5.setVisibility(View.VISIBLE);
        }
    }

    private void filterColor() {
        // Preselects each ImageView tile whose tag string equals an entry in colorArray. Every
        // ImageView cell must carry a tag, since getTag().toString() is called on each one.
        if (!colorArray.isEmpty()) {
            for (int i = 0; i < colorTable.getChildCount(); i++) {
                View rowElement = colorTable.getChildAt(i);
                if (rowElement instanceof TableRow) {
                    TableRow row = (TableRow) rowElement;
                    for (int j = 0; j < row.getChildCount(); j++) {
                        View cellElement = row.getChildAt(j);
                        if (cellElement instanceof ImageView) {
                            ImageView cell = (ImageView) cellElement;
                            // Each tile is checked against every entry, so duplicate entries only
                            // select the same tile again.
                            for (String image_id : colorArray) {
                                if (cell.getTag().toString().equals(image_id)) {
                                    cell.setSelected(true);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Listeners are attached whether or not anything was preselected, so the table is always
        // interactive.
        for (int i = 0; i < colorTable.getChildCount(); i++) {
            View rowElement = colorTable.getChildAt(i);
            if (rowElement instanceof TableRow) {
                TableRow row = (TableRow) rowElement;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View cellElement = row.getChildAt(j);
                    if (cellElement instanceof ImageView) {
                        ImageView cell = (ImageView) cellElement;
                        // The lambda captures cell, so each listener toggles its own tile.
                        cell.setOnClickListener(view -> {
                            Utils.playAnimateButton(view);
                            cell.setSelected(!cell.isSelected());
                            // The new selected state decides the change: selecting appends the
                            // tag, and deselecting removes the first equal entry via
                            // remove(Object).
                            if (cell.isSelected())
                                colorArray.add(cell.getTag().toString());
                            else
                                colorArray.remove(cell.getTag().toString());
                        });
                    }
                }
            }
        }
    }

    /**
     * Works the same way as filterColor, on the pattern table and patternArray.
     */
    private void filterPattern() {
        if (!patternArray.isEmpty()) {
            for (int i = 0; i < patternTable.getChildCount(); i++) {
                View rowElement = patternTable.getChildAt(i);
                if (rowElement instanceof TableRow) {
                    TableRow row = (TableRow) rowElement;
                    for (int j = 0; j < row.getChildCount(); j++) {
                        View cellElement = row.getChildAt(j);
                        if (cellElement instanceof ImageView) {
                            ImageView cell = (ImageView) cellElement;
                            for (String image_id : patternArray) {
                                // A tile is preselected when its tag string equals any entry in
                                // patternArray.
                                if (cell.getTag().toString().equals(image_id)) {
                                    cell.setSelected(true);
                                }
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < patternTable.getChildCount(); i++) {
            View rowElement = patternTable.getChildAt(i);
            if (rowElement instanceof TableRow) {
                TableRow row = (TableRow) rowElement;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View cellElement = row.getChildAt(j);
                    if (cellElement instanceof ImageView) {
                        ImageView cell = (ImageView) cellElement;
                        // Toggling a tile appends or removes its tag in patternArray, the same way
                        // as the colour tiles.
                        cell.setOnClickListener(view -> {
                            Utils.playAnimateButton(view);
                            cell.setSelected(!cell.isSelected());
                            if (cell.isSelected())
                                patternArray.add(cell.getTag().toString());
                            else
                                patternArray.remove(cell.getTag().toString());
                        });
                    }
                }
            }
        }
    }

    private void setDefaultFileSelected() {
        // Used only by reset; it clears the visual state, and fileArray is emptied separately.
        View[] array = new View[]{filter_1_1, filter_1_2, filter_1_3, filter_1_4, filter_1_5};
        for (View view : array)
            view.setSelected(false);
    }

    private void setFileFilterSelected(View v) {
        // The button toggles first, and its new state decides whether its tag is appended to
        // fileArray or removed from it.
        v.setSelected(!v.isSelected());
        if (v.isSelected())
            fileArray.add(v.getTag().toString());
        else
            fileArray.remove(v.getTag().toString());
    }

    private void filterUserFont() {
        // The font section is shown and built only for premium users; otherwise fontAdapter stays
        // null.
        if (Utils.isPremium()) {
            findViewById(R.id.filter_font_title).setVisibility(View.VISIBLE);
            fontList.setVisibility(View.VISIBLE);
            // Nested scrolling is switched off so the list scrolls with the surrounding dialog
            // content.
            fontList.setNestedScrollingEnabled(false);
            fontList.setLayoutManager(new GridLayoutManager(getContext(),2));
            GridSpacingItemDecoration gridItemDecoration = new GridSpacingItemDecoration(2, Utils.dp2px(12), false);
            fontList.addItemDecoration(gridItemDecoration);

            // Makes sure the font directory exists before font files are checked against it.
            PathUtils.createDirectory(PathUtils.DIRECTORY_FONT);
            // This local list shadows the fontArray field: it becomes the adapter's rows, while
            // the field keeps the incoming selection.
            ArrayList<String> fontArray = Utils.db.getAllFontList();
            if (!fontArray.isEmpty()) {
                // The loop runs backwards so remove(i) never shifts an index that has not been
                // visited yet, dropping names whose font file is missing.
                for (int i=fontArray.size()-1;i >= 0;i--) {
                    File fontFile = new File(PathUtils.DIRECTORY_FONT+fontArray.get(i));
                    if (!fontFile.exists())
                        fontArray.remove(i);
                }
            }

            // Sorting happens before "Default" is inserted, so "Default" stays at position 0 no
            // matter how it would sort.
            if (!fontArray.isEmpty())
                sortFontArray(fontArray);

            // Position 0 is reserved; onBindViewHolder shows a string resource for it instead of
            // this text.
            fontArray.add(0, "Default");

            fontAdapter = new FontAdapter(fontArray);
            // Marks the rows whose names equal entries in the dialog's fontArray field.
            fontAdapter.addSelection();
            fontList.setAdapter(fontAdapter);
        }
    }

    private void sortFontArray(ArrayList<String> fontArray) {
        // Case-insensitive order, so "arial" comes before "Bold".
        Collections.sort(fontArray, (str1, str2) -> str1.compareToIgnoreCase(str2));
    }

    private void filterCategory() {
        folderList.setNestedScrollingEnabled(false);
        folderList.setLayoutManager(new GridLayoutManager(getContext(),2));
        GridSpacingItemDecoration gridItemDecoration = new GridSpacingItemDecoration(2, Utils.dp2px(12), false);
        folderList.addItemDecoration(gridItemDecoration);

        // The folder rows come fresh from the database; this local list shadows the folderArray
        // field, which holds the incoming selection.
        ArrayList<Folder> folderArray = Utils.db.getAllFolderPos();
        folderAdapter = new FolderAdapter(context, folderArray);
        // Rows are preselected by matching folder ids against the dialog's folderArray field.
        folderAdapter.addSelection();
        folderList.setAdapter(folderAdapter);
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so the returned names follow list
     * order. Only true values are taken, and "Default" is included if row 0 is selected.
     */
    public ArrayList<String> getFontArray() {
        ArrayList<String> items = new ArrayList<>();
        SparseBooleanArray selectedIds = fontAdapter.getSelectedIds();
        for (int i =0; i< selectedIds.size(); i++) {
            if (selectedIds.valueAt(i)) {
                items.add(fontAdapter.getItem(selectedIds.keyAt(i)));
            }
        }
        return items;
    }

    /**
     * Builds the selected folders in adapter position order, the same way as getFontArray.
     */
    public ArrayList<Folder> getFolderArray() {
        ArrayList<Folder> items = new ArrayList<>();
        SparseBooleanArray selectedIds = folderAdapter.getSelectedIds();
        for (int i =0; i< selectedIds.size(); i++) {
            if (selectedIds.valueAt(i)) {
                items.add(folderAdapter.getItem(selectedIds.keyAt(i)));
            }
        }
        return items;
    }

    public void setFilterData() {
        // The guard matters because fontAdapter is null for non-premium users; for them fontArray
        // keeps its incoming or reset value.
        if (Utils.isPremium())
            fontArray = getFontArray();

        // Folder selections are read fresh from the adapter before the comparison.
        folderArray = getFolderArray();

        // The activity is called only when some filter differs from the opening state, and the
        // dialog is dismissed either way.
        if (!isEqualsFilter())
            ((SearchActivity) context).setSearchFilterResult(fileArray, colorArray, patternArray, fontArray, folderArray, leftValue, rightValue);

        dismiss();
    }

    /**
     * Folders are compared by id in list order with Arrays.equals, so the same folders in a
     * different order count as a change.
     */
    private boolean isEqualsFilter() {
        Integer[] folderArray_id = new Integer[folderArray.size()];
        int i = 0;
        for(Folder folder : folderArray) {
            folderArray_id[i] = folder.getId();
            i++;
        }

        Integer[] objFolderArray_id = new Integer[objFolderArray.size()];
        i = 0;
        for(Folder folder : objFolderArray) {
            objFolderArray_id[i] = folder.getId();
            i++;
        }

        // Dates are compared by displayed text, and the other lists by equalLists, which ignores
        // order.
        if (dateFrom.getText().toString().equals(obj_from)
        && dateTo.getText().toString().equals(obj_to)
        && equalLists(colorArray, objColorArray)
        && equalLists(patternArray, objPatternArray)
        && equalLists(fileArray, objFileArray)
        && equalLists(fontArray, objFontArray)
        && Arrays.equals(folderArray_id, objFolderArray_id)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares two string lists without regard to order but counting duplicates: ["3","1"] and
     * ["1","3"] are equal, while ["1","1"] and ["1","3"] are not.
     */
    private boolean equalLists(ArrayList<String> one, ArrayList<String> two){
        if (one.size() == 0 && two.size() == 0) {
            return true;
        }
        if (one.size() != two.size()) {
            return false;
        }
        // Both lists are sorted in place, so the working lists and snapshots keep this sorted
        // order afterwards.
        Collections.sort(one);
        Collections.sort(two);
        return one.equals(two);
    }

    /**
     * Adapter for font rows. Selection is kept by row position in a SparseBooleanArray, and
     * selection-only changes rebind with a "selection" payload.
     */
    public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontHolder> {

        private SparseBooleanArray selectedItemIds;
        private ArrayList<String> items;

        public FontAdapter(ArrayList<String> fontArray) {
            this.selectedItemIds = new SparseBooleanArray();
            this.items = fontArray;
        }

        @Override
        public FontHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without a parent.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_sfont_item, null);
            return new FontHolder(view);
        }

        @Override
        public void onBindViewHolder(FontHolder holder, int position) {
            String item = items.get(position);
            // Row 0 is the "Default" entry and is shown with a string resource in the default
            // typeface.
            if (position == 0){
                holder.fontName.setText(context.getString(R.string.diary_42));
                holder.fontName.setTypeface(Typeface.DEFAULT);
            } else {
                holder.fontName.setText(item);
                Typeface typeface = Typeface.DEFAULT;
                File fontFile = new File(PathUtils.DIRECTORY_FONT+item);
                if (fontFile.exists()) {
                    // If the font file cannot be loaded, the default typeface is used instead.
                    try {
                        typeface = Typeface.createFromFile(PathUtils.DIRECTORY_FONT+item);
                    } catch (Exception e) {
                    }
                }
                holder.fontName.setTypeface(typeface);
            }
            // A full bind also restores the row's selected state from the selection map.
            holder.itemView.setSelected(getSelectedIds().get(position));
        }

        @Override
        public void onBindViewHolder(@NonNull FontHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String && TextUtils.equals((String) payload, "selection")) {
                        holder.itemView.setSelected(getSelectedIds().get(position));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public String getItem(int position) {
            return items.get(position);
        }

        /**
         * Drops all selections by replacing the map, then rebinds every row.
         */
        public void initSelection() {
            selectedItemIds = new SparseBooleanArray();
            notifyItemRangeChanged(0, getItemCount(), "selection");
        }

        /**
         * fontArray here refers to the dialog's field, which holds the incoming font names; an
         * empty list leaves nothing selected.
         */
        public void addSelection() {
            if (fontArray.isEmpty())
                return;

            for (int i=0; i<items.size(); i++) {
                for (String img_id : fontArray) {
                    if (items.get(i).equals(img_id))
                        selectedItemIds.put(i, true);
                }
            }
            notifyItemRangeChanged(0, getItemCount(), "selection");
        }

        public void toggleSelection(int position) {
            selectView(position, !selectedItemIds.get(position));
        }

        /**
         * Unselecting deletes the key rather than storing false, so getSelectedCount counts only
         * selected rows.
         */
        public void selectView(int position, boolean value) {
            if (value) {
                selectedItemIds.put(position, value);
            } else {
                selectedItemIds.delete(position);
            }
            notifyItemChanged(position, "selection");
        }

        public int getSelectedCount() {
            return selectedItemIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            return selectedItemIds;
        }

        private class FontHolder extends RecyclerView.ViewHolder {
            TextView fontName;

            private FontHolder(View itemView) {
                super(itemView);

                fontName = itemView.findViewById(R.id.s_font_name);

                // A row tap toggles the selection at the holder's current adapter position.
                itemView.setOnClickListener(view -> {
                    Utils.playAnimateButton(view);
                    toggleSelection(getAbsoluteAdapterPosition());
                });
            }
        }
    }

    /**
     * Adapter for folder rows, keeping selection by position the same way as FontAdapter.
     */
    public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {

        private SparseBooleanArray selectedItemIds;
        private Context context;
        private ArrayList<Folder> items;

        public FolderAdapter(Context context, ArrayList<Folder> folderArray) {
            this.selectedItemIds = new SparseBooleanArray();
            this.context = context;
            this.items = folderArray;
        }

        @Override
        public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_sfolder_item, null);
            return new FolderHolder(view);
        }

        @Override
        public void onBindViewHolder(FolderHolder holder, int position) {
            Folder item = items.get(position);
            holder.s_name.setText(item.getName());
            // Tints the folder image with the folder's colour string, which Color.parseColor must
            // accept.
            holder.s_image.setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC_IN);
            // The mark is shown only for the folder whose id is 1.
            holder.s_mark.setVisibility(item.getId() == 1 ? View.VISIBLE : View.GONE);

            holder.itemView.setSelected(getSelectedIds().get(position));
        }

        @Override
        public void onBindViewHolder(@NonNull FolderHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String && TextUtils.equals((String) payload, "selection")) {
                        // A "selection" payload updates only the row's selected state.
                        holder.itemView.setSelected(getSelectedIds().get(position));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public Folder getItem(int position) {
            return items.get(position);
        }

        public ArrayList<Folder> getItems() {
            return items;
        }

        public void initSelection() {
            selectedItemIds = new SparseBooleanArray();
            notifyItemRangeChanged(0, getItemCount(), "selection");
        }

        /**
         * Preselects rows whose folder id equals the id of any Folder in the dialog's folderArray
         * field, so matching is by id, not by object.
         */
        public void addSelection() {
            if (folderArray.isEmpty())
                return;

            for (int i=0; i<items.size(); i++) {
                for (Folder folder : folderArray) {
                    if (items.get(i).getId() == folder.getId()) {
                        selectedItemIds.put(i, true);
                    }
                }
            }
            notifyItemRangeChanged(0, getItemCount(), "selection");
        }

        /**
         * Flips the row's entry in the selection map; selectView then rebinds only that row.
         */
        public void toggleSelection(int position) {
            selectView(position, !selectedItemIds.get(position));
        }

        public void selectView(int position, boolean value) {
            if (value) {
                selectedItemIds.put(position, value);
            } else {
                selectedItemIds.delete(position);
            }
            notifyItemChanged(position, "selection");
        }

        public int getSelectedCount() {
            return selectedItemIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            return selectedItemIds;
        }

        private class FolderHolder extends RecyclerView.ViewHolder {
            ImageView s_image, s_mark;
            TextView s_name;

            private FolderHolder(View itemView) {
                super(itemView);

                s_image = itemView.findViewById(R.id.s_folder_image);
                s_mark = itemView.findViewById(R.id.s_folder_mark);
                s_name = itemView.findViewById(R.id.s_folder_name);

                // A row tap toggles the folder at the holder's current adapter position.
                itemView.setOnClickListener(view -> {
                    Utils.playAnimateButton(view);
                    toggleSelection(getAbsoluteAdapterPosition());
                });
            }
        }
    }

}
