/*
 * Lets the user choose a date range, PDF page layout values and content options, then either
 * preview one memo or open a PDF summary dialog for the matching memos. Whichever date label is
 * selected decides where picker changes go: into that label's text and into fromCal or toCal. The
 * label text is later split back into year, month and day to build yyyy-MM-dd query bounds. Layout
 * sliders update fields while dragging and write each value to preferences when the drag ends.
 * onCreate must run before setFileName, since it binds the views that method updates.
 */
package com.priviria.print;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.dialog.InputDialog;
import com.priviria.dialog.sfolderdialog.SFolderDialog;
import com.priviria.lib.gregorianlunarcalendar.ChineseCalendar;
import com.priviria.lib.gregorianlunarcalendar.GregorianLunarCalendar;
import com.priviria.lib.indicatorseekbar.IndicatorSeekBar;
import com.priviria.lib.indicatorseekbar.OnSeekChangeListener;
import com.priviria.lib.indicatorseekbar.SeekParams;
import com.priviria.nav.SettingsActivity;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A bottom-sheet style dialog that also listens to the picker, so every date change reaches
 * onDateChanged and is routed to the selected date label.
 */
public class SettingsPDFDialog extends Dialog
        implements GregorianLunarCalendar.OnDateChangedListener {
    /**
     * The creating context, used for resources, toasts and child dialogs; previewPrintSummary
     * casts it to SettingsActivity, so it must be that activity for preview to work.
     */
    private Context c;
    private int topMargin, leftMargin;
    private int fontSize;
    /**
     * imageScale is kept as a fraction while its slider works in percent; lineSpacing is read from
     * the slider's float progress instead.
     */
    private float imageScale, lineSpacing;
    private TextView print_from, print_to, tv_category, tv_fileName, tv_folder;
    private GregorianLunarCalendar s_picker;
    private CheckBox check_merge, check_timeView, check_checkBox,
            check_video, check_bg, check_style, check_font,
            check_category, check_fileName, check_folder;
    private CardView print_fileName;
    /**
     * Both start at the current moment in onCreate, matching the labels initPicker fills with
     * today's date, and are then overwritten field by field through setPickerData.
     */
    private Calendar fromCal, toCal;
    /**
     * Hold the last accepted names even after their check is cleared, so the input dialog is
     * prefilled with them next time; showPrintSummaryDialog uses them only while the matching
     * checks are on.
     */
    private String fileName = "", folderName = "";
    /**
     * Folder IDs from the last SFolderDialog selection; each new selection replaces the list
     * rather than editing it, and the current list is passed back to the dialog as its starting
     * selection.
     */
    private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();
    /**
     * Set each time the category label is tapped, so the two folder listeners below can read the
     * selection and dismiss that same dialog.
     */
    private SFolderDialog sDialog;

    public SettingsPDFDialog(Context context) {
        super(context, R.style.BottomPager);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_print);

        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        initToolbar();

        fromCal = Calendar.getInstance();
        toCal = Calendar.getInstance();

        check_merge = findViewById(R.id.check_merge);
        check_fileName = findViewById(R.id.check_fileName);
        check_folder = findViewById(R.id.check_folder);
        check_category = findViewById(R.id.check_category);
        check_timeView = findViewById(R.id.check_timeView);
        check_checkBox = findViewById(R.id.check_checkBox);
        check_video = findViewById(R.id.check_video);
        check_bg = findViewById(R.id.check_bg);
        check_style = findViewById(R.id.check_style);
        check_font = findViewById(R.id.check_font);
        TextView tv_merge = findViewById(R.id.tv_merge);
        TextView tv_timeView = findViewById(R.id.tv_timeView);
        TextView tv_checkBox = findViewById(R.id.tv_checkBox);
        TextView tv_video = findViewById(R.id.tv_video);
        TextView tv_bg = findViewById(R.id.tv_bg);
        TextView tv_style = findViewById(R.id.tv_style);
        TextView tv_font = findViewById(R.id.tv_font);

        tv_fileName = findViewById(R.id.tv_fileName);
        tv_folder = findViewById(R.id.tv_folder);
        tv_category = findViewById(R.id.tv_category);

        s_picker = findViewById(R.id.print_picker);
        print_from = findViewById(R.id.print_from);
        print_to = findViewById(R.id.print_to);
        TextView print_preview = findViewById(R.id.print_preview);
        TextView print_OK = findViewById(R.id.print_OK);

        print_fileName = findViewById(R.id.print_fileName);

        // The six content options start checked; merge, file name, folder and category keep
        // whatever state the layout gives them.
        check_timeView.setChecked(true);
        check_checkBox.setChecked(true);
        check_video.setChecked(true);
        check_bg.setChecked(true);
        check_style.setChecked(true);
        check_font.setChecked(true);

        // Type 1 and 2 pick two tints for the content groups, and 3, like any other value, falls
        // through to the accent tint.
        setCheckBackground(tv_timeView, 1);
        setCheckBackground(tv_checkBox, 1);
        setCheckBackground(tv_video, 1);
        setCheckBackground(tv_bg, 2);
        setCheckBackground(tv_style, 2);
        setCheckBackground(tv_font, 2);
        setCheckBackground(tv_merge, 3);
        setCheckBackground(tv_fileName, 3);
        setCheckBackground(tv_folder, 3);
        setCheckBackground(tv_category, 3);

        // Stored print settings with their defaults, for example a top margin of 20 and an image
        // scale of 0.6 when nothing was saved yet.
        topMargin = Utils.pref.getInt("PRINT_PAPER_TOP_MARGIN", 20);
        leftMargin = Utils.pref.getInt("PRINT_PAPER_LEFT_MARGIN", 40);
        imageScale = Utils.pref.getFloat("PRINT_IMAGE_SCALE", 0.6f);
        lineSpacing = Utils.pref.getFloat("PRINT_LINE_SPACING", 1.2f);
        fontSize = Utils.pref.getInt("PRINT_FONT_SIZE", 13);

        final IndicatorSeekBar topMarginSeekBar = findViewById(R.id.print_top_margin_seekBar);
        topMarginSeekBar.setProgress(topMargin);
        // The same pattern repeats for each slider: onSeeking only updates the field, and
        // onStopTrackingTouch writes it to preferences, so one drag causes a single save.
        topMarginSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                topMargin = seekParams.progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                Utils.savePrefs("PRINT_PAPER_TOP_MARGIN", topMargin);
            }
        });

        final IndicatorSeekBar leftMarginSeekBar = findViewById(R.id.print_left_margin_seekBar);
        leftMarginSeekBar.setProgress(leftMargin);
        leftMarginSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                leftMargin = seekParams.progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                Utils.savePrefs("PRINT_PAPER_LEFT_MARGIN", leftMargin);
            }
        });

        final IndicatorSeekBar imageScaleSeekBar = findViewById(R.id.print_image_seekBar);
        // Converts the stored fraction to slider percent, so 0.6 becomes 60; the cast truncates,
        // so any third decimal is dropped.
        imageScaleSeekBar.setProgress((int) (imageScale * 100));
        imageScaleSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Back to a fraction, so progress 60 yields 0.6 before it is saved.
                imageScale = seekParams.progress / 100f;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                Utils.savePrefs("PRINT_IMAGE_SCALE", imageScale);
            }
        });

        final IndicatorSeekBar fontSizeSeekBar = findViewById(R.id.print_font_seekBar);
        fontSizeSeekBar.setProgress(fontSize);
        fontSizeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                fontSize = seekParams.progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                Utils.savePrefs("PRINT_FONT_SIZE", fontSize);
            }
        });

        final IndicatorSeekBar lineSpacingSeekBar = findViewById(R.id.print_line_seekBar);
        lineSpacingSeekBar.setProgress(lineSpacing);
        lineSpacingSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                lineSpacing = seekParams.progressFloat;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                Utils.savePrefs("PRINT_LINE_SPACING", lineSpacing);
            }
        });

        // Every tappable label shares mListener, which switches on the view ID.
        print_from.setOnClickListener(mListener);
        print_to.setOnClickListener(mListener);
        print_preview.setOnClickListener(mListener);
        print_OK.setOnClickListener(mListener);
        tv_merge.setOnClickListener(mListener);
        tv_fileName.setOnClickListener(mListener);
        tv_folder.setOnClickListener(mListener);
        tv_category.setOnClickListener(mListener);
        tv_timeView.setOnClickListener(mListener);
        tv_checkBox.setOnClickListener(mListener);
        tv_video.setOnClickListener(mListener);
        tv_bg.setOnClickListener(mListener);
        tv_style.setOnClickListener(mListener);
        tv_font.setOnClickListener(mListener);
        s_picker.setOnDateChangedListener(this);

        initPicker();
    }

    private void initToolbar() {
        TextView tv_title = findViewById(R.id.toolbar_title);
        tv_title.setText(c.getString(R.string.setting_115));

        ImageView iv_close = findViewById(R.id.toolbar_close);
        iv_close.setImageResource(R.drawable.ic_action_back);
        iv_close.setOnClickListener(v -> dismiss());
    }

    /**
     * The local Calendar shadows the Context field of the same name within this method.
     */
    private void initPicker() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        // Calendar.MONTH is zero-based while format and initCalendar expect one-based months, so
        // month index 2 becomes 3 here and initCalendar turns it back into 2.
        month = month + 1;

        initCalendar(year, month, day);

        // Both labels show today, and from is marked selected so the first picker change lands in
        // the start date.
        String s = format(year, month, day);
        print_from.setText(s);
        print_from.setSelected(true);
        print_to.setText(s);
        print_to.setSelected(false);
    }

    /**
     * Takes a one-based month and converts it back to the zero-based month the ChineseCalendar
     * constructor receives elsewhere in this class.
     */
    private void initCalendar(int y, int m, int d) {
        ChineseCalendar cc = new ChineseCalendar(false, y, m - 1, d);
        s_picker.init(cc, true, false);
        s_picker.setTypeface(Utils.appTypeface);
    }

    @Override
    public void onDateChanged(GregorianLunarCalendar.CalendarData calendarData) {
        setGregorianDateString(calendarData.getCalendar());
    }

    private void setGregorianDateString(Calendar c) {
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DATE);

        m = m + 1;

        String s = format(y, m, d);

        // The selected state set by printDateSelected decides which label and which stored
        // calendar receive the new date; exactly one of the two is selected after initPicker.
        if (print_from.isSelected()) {
            print_from.setText(s);
            setPickerData(c, fromCal);
        } else {
            print_to.setText(s);
            setPickerData(c, toCal);
        }
    }

    /**
     * Copies only year, month and day into target, leaving its other fields as they were.
     */
    public void setPickerData(Calendar source, Calendar target) {
        int Year = source.get(Calendar.YEAR);
        int Month = source.get(Calendar.MONTH) + 1;
        int Day = source.get(Calendar.DATE);

        // The earlier +1 and this -1 cancel out, so target gets the zero-based month it came with;
        // month index 0 stays 0.
        Month = Month - 1;

        target.set(Year, Month, Day);
    }

    /**
     * The reverse of setGregorianDateString: loads the picker from a stored calendar and refreshes
     * the selected label, passing the zero-based month straight to ChineseCalendar and only adding
     * one for the label text.
     */
    private void setPickerCalendar(Calendar c) {
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DATE);

        ChineseCalendar cc = new ChineseCalendar(false, y, m, d);
        s_picker.init(cc, true, true);

        m = m + 1;

        String s = format(y, m, d);

        if (print_from.isSelected()) print_from.setText(s);
        else print_to.setText(s);
    }

    /**
     * Reloads the picker from the stored calendar that matches the currently selected label.
     */
    private View.OnClickListener picListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar c = print_from.isSelected() ? fromCal : toCal;
            setPickerCalendar(c);
        }
    };

    /**
     * Gives a label the shared pattern background tinted by type; if the drawable cannot be loaded
     * the label keeps its current background.
     */
    private void setCheckBackground(TextView tv, int type) {
        Drawable d = ContextCompat.getDrawable(c, R.drawable.pattern_07c);
        if (d != null) {
            // Drawables loaded from one resource share state, so mutating first keeps this tint
            // from changing other labels that use the same pattern.
            d = d.mutate();
            int tintColor;
            if (type == 1) tintColor = R.color.lightPrimary;
            else if (type == 2) tintColor = R.color.lightPurple;
            else tintColor = R.color.lightAccent;
            d.setColorFilter(new PorterDuffColorFilter(ContextCompat
                            .getColor(c, tintColor),
                    PorterDuff.Mode.SRC_IN));
            tv.setBackground(d);
        }
    }

    /**
     * Type 0 sets the merged file name and type 1 the folder name; other types are ignored. The
     * name must not be null, and a blank name after trimming still clears the stored field but
     * leaves the label and check unchanged.
     */
    public void setFileName(String name, int type) {
        if (type == 0) {
            fileName = name.trim();
            if (!TextUtils.isEmpty(fileName)) {
                tv_fileName.setText(String.format(c.getString(R.string.setting_192), fileName));
                check_fileName.setChecked(true);
            }
        } else if (type == 1) {
            folderName = name.trim();
            if (!TextUtils.isEmpty(folderName)) {
                tv_folder.setText(String.format(c.getString(R.string.setting_193), folderName));
                check_folder.setChecked(true);
            }
        }
    }

    /**
     * Stores the list reference itself; a non-empty list checks the category option and shows the
     * count, an empty one unchecks it and restores the default label.
     */
    private void setCategoryName(ArrayList<Integer> arrayList) {
        multipleFolderIDs = arrayList;
        int size = multipleFolderIDs.size();
        if (size > 0) {
            check_category.setChecked(true);
            tv_category.setText(String.format(c.getString(R.string.setting_200), size));
        } else {
            check_category.setChecked(false);
            tv_category.setText(c.getString(R.string.todo_032));
        }
    }

    /**
     * The selected flag set here is the state other methods read to choose between the start and
     * end date; the colors only mirror it.
     */
    private void printDateSelected(TextView s, TextView us) {
        s.setSelected(true);
        s.setTextColor(ContextCompat.getColor(c, R.color.white_black));
        us.setSelected(false);
        us.setTextColor(ContextCompat.getColor(c, R.color.grey_600));
    }

    /**
     * Rebuilds yyyy-MM-dd bounds from the label text, checks their order, fetches one memo for the
     * range and hands it with the six content flags to SettingsActivity.
     */
    private void previewPrintSummary() {
        String f = print_from.getText().toString();
        // Splits on whitespace, slash, whitespace, which matches the " / " separators format puts
        // between the fields; a label in another shape would leave too few parts.
        String[] dateArray_f = f.split("\\s\\/\\s");
        String t = print_to.getText().toString();
        String[] dateArray_t = t.split("\\s\\/\\s");

        String fromDate, toDate;

        // Field order follows format: Korean, Japanese and dateFormat 0 put year first, dateFormat
        // 2 and 4 put day first, and all others put month first. For a month-first label "M / D /
        // Y" the result is "Y-" then M and D passed through Utils.doubleString.
        if (Utils.isKoJaLanguage())
            fromDate = dateArray_f[0] + "-" + Utils.doubleString(dateArray_f[1]) + "-"
                    + Utils.doubleString(dateArray_f[2]);
        else if (Utils.dateFormat == 0)
            fromDate = dateArray_f[0] + "-" + Utils.doubleString(dateArray_f[1]) + "-"
                    + Utils.doubleString(dateArray_f[2]);
        else if (Utils.dateFormat == 2 || Utils.dateFormat == 4)
            fromDate = dateArray_f[2] + "-" + Utils.doubleString(dateArray_f[1]) + "-"
                    + Utils.doubleString(dateArray_f[0]);
        else
            fromDate = dateArray_f[2] + "-" + Utils.doubleString(dateArray_f[0]) + "-"
                    + Utils.doubleString(dateArray_f[1]);

        if (Utils.isKoJaLanguage())
            toDate = dateArray_t[0] + "-" + Utils.doubleString(dateArray_t[1]) + "-"
                    + Utils.doubleString(dateArray_t[2]);
        else if (Utils.dateFormat == 0)
            toDate = dateArray_t[0] + "-" + Utils.doubleString(dateArray_t[1]) + "-"
                    + Utils.doubleString(dateArray_t[2]);
        else if (Utils.dateFormat == 2 || Utils.dateFormat == 4)
            toDate = dateArray_t[2] + "-" + Utils.doubleString(dateArray_t[1]) + "-"
                    + Utils.doubleString(dateArray_t[0]);
        else
            toDate = dateArray_t[2] + "-" + Utils.doubleString(dateArray_t[0]) + "-"
                    + Utils.doubleString(dateArray_t[1]);

        // Only parsing sits inside the try; a start after the end or an unparsable bound shows a
        // toast and stops before any query.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date f_date = sdf.parse(fromDate);
            Date t_date = sdf.parse(toDate);

            if (f_date.compareTo(t_date) > 0) {
                Utils.showToast(c, c.getString(R.string.setting_121));
                return;
            }
        } catch (Exception e) {
            Utils.showToast(c, c.getString(R.string.setting_126));
            return;
        }

        // With categories checked the query is limited to the selected folder IDs, otherwise only
        // the date range applies.
        Memo memo;
        if (check_category.isChecked())
            memo = Utils.db.getPDFPreviewByFoldr(fromDate, toDate, multipleFolderIDs);
        else memo = Utils.db.getPDFPreview(fromDate, toDate);

        // A null memo means nothing to preview and shows a toast; otherwise the cast requires the
        // dialog to have been created from SettingsActivity.
        if (memo != null)
            ((SettingsActivity) c).previewPrintSummary(memo,
                    check_timeView.isChecked(), check_checkBox.isChecked(), check_video.isChecked(),
                    check_bg.isChecked(), check_style.isChecked(), check_font.isChecked());
        else Utils.showToast(c, c.getString(R.string.setting_127));
    }

    /**
     * Builds the same yyyy-MM-dd bounds as previewPrintSummary, plus a display string for the
     * range, then opens SummaryPDFDialog with the content flags, output file name and target path.
     */
    private void showPrintSummaryDialog() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String f = print_from.getText().toString();
        String[] dateArray_f = f.split("\\s\\/\\s");
        String t = print_to.getText().toString();
        String[] dateArray_t = t.split("\\s\\/\\s");

        String fromDate = null, toDate = null;
        String previewDate;

        // Korean and Japanese reuse the query bounds for display, joined with " ~ ". Other formats
        // keep the label's field order, joined by "/", with the first two fields passed through
        // Utils.doubleString and the third left as typed.
        if (Utils.isKoJaLanguage()) {
            fromDate = dateArray_f[0] + "-" + Utils.doubleString(dateArray_f[1]) + "-"
                    + Utils.doubleString(dateArray_f[2]);
            toDate = dateArray_t[0] + "-" + Utils.doubleString(dateArray_t[1]) + "-"
                    + Utils.doubleString(dateArray_t[2]);
            previewDate = fromDate + " ~ " + toDate;
        } else if (Utils.dateFormat == 0) {
            fromDate = dateArray_f[0] + "-" + Utils.doubleString(dateArray_f[1]) + "-"
                    + Utils.doubleString(dateArray_f[2]);
            toDate = dateArray_t[0] + "-" + Utils.doubleString(dateArray_t[1]) + "-"
                    + Utils.doubleString(dateArray_t[2]);

            String fd = Utils.doubleString(dateArray_f[0]) + "/" + Utils.doubleString(dateArray_f[1])
                    + "/" + dateArray_f[2];
            String td = Utils.doubleString(dateArray_t[0]) + "/" + Utils.doubleString(dateArray_t[1])
                    + "/" + dateArray_t[2];

            previewDate = fd + " ~ " + td;
        } else if (Utils.dateFormat == 2 || Utils.dateFormat == 4) {
            fromDate = dateArray_f[2] + "-" + Utils.doubleString(dateArray_f[1]) + "-"
                    + Utils.doubleString(dateArray_f[0]);
            toDate = dateArray_t[2] + "-" + Utils.doubleString(dateArray_t[1]) + "-"
                    + Utils.doubleString(dateArray_t[0]);

            String fd = Utils.doubleString(dateArray_f[0]) + "/" + Utils.doubleString(dateArray_f[1])
                    + "/" + dateArray_f[2];
            String td = Utils.doubleString(dateArray_t[0]) + "/" + Utils.doubleString(dateArray_t[1])
                    + "/" + dateArray_t[2];

            previewDate = fd + " ~ " + td;
        } else {
            fromDate = dateArray_f[2] + "-" + Utils.doubleString(dateArray_f[0]) + "-"
                    + Utils.doubleString(dateArray_f[1]);
            toDate = dateArray_t[2] + "-" + Utils.doubleString(dateArray_t[0]) + "-"
                    + Utils.doubleString(dateArray_t[1]);

            String fd = Utils.doubleString(dateArray_f[0]) + "/" + Utils.doubleString(dateArray_f[1])
                    + "/" + dateArray_f[2];
            String td = Utils.doubleString(dateArray_t[0]) + "/" + Utils.doubleString(dateArray_t[1])
                    + "/" + dateArray_t[2];

            previewDate = fd + " ~ " + td;
        }

        // Everything in this try, including the queries and the dialog constructors, falls back to
        // the same parse-error toast on any exception.
        try {
            Date f_date = sdf.parse(fromDate);
            Date t_date = sdf.parse(toDate);

            // This local shadows the field: the chosen file name is used only when merging and the
            // file name are checked, otherwise it is empty.
            String fileName = "";
            if (check_merge.isChecked() && check_fileName.isChecked()) fileName = this.fileName;

            // Folder output appends the chosen name and a slash to the PDF storage path, so a
            // folder named Trip gives STORAGE_PDF plus "Trip/".
            String pathName = PathUtils.STORAGE_PDF;
            if (check_folder.isChecked()) pathName += folderName + "/";

            // A start after the end still opens SummaryPDFDialog, but with a null list and mode 1;
            // no memos are queried in that case.
            if (f_date.compareTo(t_date) > 0)
                new SummaryPDFDialog(c, null, previewDate, check_merge.isChecked(),
                        check_timeView.isChecked(), check_checkBox.isChecked(), check_video.isChecked(),
                        check_bg.isChecked(), check_style.isChecked(), check_font.isChecked(),
                        fileName, pathName, 1).show();
            else {
                // The in-range case queries the full memo list, filtered by folder IDs when
                // categories are checked, and opens the dialog with mode 0.
                ArrayList<Memo> arrayList;
                if (check_category.isChecked())
                    arrayList = Utils.db.getPDFMemoByFoldr(fromDate, toDate, multipleFolderIDs);
                else arrayList = Utils.db.getPDFMemoList(fromDate, toDate);

                new SummaryPDFDialog(c, arrayList, previewDate, check_merge.isChecked(),
                        check_timeView.isChecked(), check_checkBox.isChecked(),
                        check_video.isChecked(), check_bg.isChecked(), check_style.isChecked(),
                        check_font.isChecked(), fileName, pathName, 0).show();
            }
        } catch (Exception e) {
            Utils.showToast(c, c.getString(R.string.setting_126));
        }
    }

    /**
     * Formats a one-based month date as the label text, choosing field order by language and
     * Utils.dateFormat with " / " between fields, the shape previewPrintSummary and
     * showPrintSummaryDialog split on.
     */
    private String format(int y, int m, int d) {
        String s;
        Locale l;

        // Korean and Japanese always put the year first, whatever dateFormat holds.
        switch (Utils.language) {
            case "ko":
                l = Locale.KOREA;
                s = "%yy% / %m% / %d%";
                break;
            case "ja":
                l = Locale.JAPAN;
                s = "%yy% / %m% / %d%";
                break;
            // Other languages default to month first; dateFormat 0 switches to year first and 2 or
            // 4 to day first, matching the branches used when the label is parsed.
            default:
                l = Locale.US;
                s = "%m% / %d% / %yy%";
                if (Utils.dateFormat == 0)
                    s = "%yy% / %m% / %d%";
                else if (Utils.dateFormat == 2 || Utils.dateFormat == 4)
                    s = "%d% / %m% / %yy%";
                break;
        }

        // The month is converted back to zero-based for Calendar, so m 3 sets month index 2.
        Calendar c = new GregorianCalendar();
        c.set(y, m - 1, d);

        return DateUtils.format(c, s, l);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that come too soon after the previous one, as judged by Utils.clickInterval,
            // are ignored.
            if (!Utils.clickInterval()) return;

            switch (v.getId()) {
                // Tapping the already selected label does nothing; otherwise the selection moves
                // and the picker jumps to that label's stored date.
                case R.id.print_from:
                    if (!print_from.isSelected()) {
                        printDateSelected(print_from, print_to);
                        setPickerCalendar(fromCal);
                    }
                    break;
                case R.id.print_to:
                    if (!print_to.isSelected()) {
                        printDateSelected(print_to, print_from);
                        setPickerCalendar(toCal);
                    }
                    break;
                // The file name card is shown only while merging is on, and showPrintSummaryDialog
                // likewise uses the file name only while merging.
                case R.id.tv_merge:
                    check_merge.setChecked(!check_merge.isChecked());
                    print_fileName.setVisibility(check_merge.isChecked() ? View.VISIBLE : View.GONE);
                    break;
                case R.id.tv_timeView:
                    check_timeView.setChecked(!check_timeView.isChecked());
                    break;
                case R.id.tv_checkBox:
                    check_checkBox.setChecked(!check_checkBox.isChecked());
                    break;
                case R.id.tv_video:
                    check_video.setChecked(!check_video.isChecked());
                    break;
                case R.id.tv_bg:
                    check_bg.setChecked(!check_bg.isChecked());
                    break;
                case R.id.tv_style:
                    check_style.setChecked(!check_style.isChecked());
                    break;
                case R.id.tv_font:
                    check_font.setChecked(!check_font.isChecked());
                    break;
                // While unchecked, a tap opens the input dialog prefilled with the last name and
                // applies the result only if it was confirmed; while checked, a tap just clears
                // the check and resets the label.
                case R.id.tv_fileName:
                    if (!check_fileName.isChecked()) {
                        InputDialog dialog = new InputDialog(c, fileName, 0);
                        dialog.setOnDismissListener(dialogInterface -> {
                            if (dialog.isOK()) setFileName(dialog.getValidFileName(), 0);
                        });
                        dialog.show();
                    } else {
                        tv_fileName.setText(c.getString(R.string.setting_185));
                        check_fileName.setChecked(false);
                    }
                    break;
                case R.id.tv_folder:
                    if (!check_folder.isChecked()) {
                        InputDialog dialog = new InputDialog(c, folderName, 1);
                        dialog.setOnDismissListener(dialogInterface -> {
                            if (dialog.isOK()) setFileName(dialog.getValidFileName(), 1);
                        });
                        dialog.show();
                    } else {
                        tv_folder.setText(c.getString(R.string.setting_190));
                        check_folder.setChecked(false);
                    }
                    break;
                // Opens the folder picker seeded with the current IDs; the two listeners below
                // handle its skip and confirm buttons.
                case R.id.tv_category:
                    sDialog = new SFolderDialog(c, c.getString(R.string.memo_127),
                            c.getString(R.string.dialog_16), c.getString(R.string.dialog_15),
                            doNotSelectFolderClickListener, selectFolderClickListener,
                            multipleFolderIDs);
                    sDialog.show();
                    break;
                case R.id.print_preview:
                    previewPrintSummary();
                    break;
                case R.id.print_OK:
                    showPrintSummaryDialog();
                    break;
            }
        }
    };

    /**
     * Clears the folder filter only when one is set, so an empty selection does not reset the
     * label again, and always closes the picker.
     */
    private View.OnClickListener doNotSelectFolderClickListener = view -> {
        if (!multipleFolderIDs.isEmpty()) {
            multipleFolderIDs = new ArrayList<>();
            setCategoryName(multipleFolderIDs);
        }
        sDialog.dismiss();
    };

    /**
     * With nothing selected the picker stays open and the current selection is kept.
     */
    private View.OnClickListener selectFolderClickListener = view -> {
        int size = sDialog.getSelectedCount();
        if (size == 0) return;

        multipleFolderIDs = new ArrayList<>();

        SparseBooleanArray selectedIds = sDialog.getSelectedIds();
        // Walks the first size entries of the sparse array, keeping each entry whose value is true
        // and mapping its key to a folder ID through the picker, before updating the category
        // label and closing the picker.
        for (int i = 0; i < size; i++) {
            if (selectedIds.valueAt(i)) {
                int key = selectedIds.keyAt(i);
                int folderID = sDialog.getSelectedFolderID(key);
                multipleFolderIDs.add(folderID);
            }
        }
        setCategoryName(multipleFolderIDs);
        sDialog.dismiss();
    };
}
