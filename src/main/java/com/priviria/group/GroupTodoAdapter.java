/*
 * Binds a list of memos into rows that show each memo's checklist text, a progress bar and a
 * checked/total count. Consecutive memos that share the same edited date are grouped under one
 * header. setupSections walks the list once to record where each date group starts and which group
 * each row belongs to. onBindViewHolder then shows the header, timeline dot and relative-day label
 * only on a group's first row. The day difference from today picks both the label wording and the
 * colour, and list changes must go through swapData or notifyDataSectionChanged so the group
 * arrays match the rows.
 */
package com.priviria.group;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.lib.timeline.RoundTimelineView;
import com.priviria.lib.zzhorizontalprogressbar.ZzHorizontalProgressBar;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupTodoAdapter extends RecyclerView.Adapter<GroupTodoAdapter.GroupHolder> {

    private Context context;
    private ArrayList<Memo> items;
    /**
     * Parses and formats the date part of a memo's edited stamp; with Locale.US the yyyy-MM-dd
     * digits do not depend on the device language.
     */
    private SimpleDateFormat sdf;
    /**
     * sections holds one entry per date group, positionForSections the adapter position where each
     * group starts, and sectionForPositions the group index of every position; setupSections
     * rebuilds all three together.
     */
    private String[] sections = null;
    private Integer[] positionForSections = null;
    private int[] sectionForPositions = null;

    public GroupTodoAdapter(Context context, ArrayList<Memo> items) {
        this.context = context;
        this.items = items;
        // Stable ids come from getItemId, so each memo's id should be distinct within the list.
        setHasStableIds(true);
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Sections are built before the first bind because isSectionHeaderView reads
        // positionForSections.
        setupSections();
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_todo_item, null);
        return new GroupHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        Memo item = items.get(position);
        holder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0.5f));
        holder.note.setTypeface(noteTypeface(item));
        holder.note.setText(HtmlUtils.getChecklistFromHtml(context, item.getHtml()));

        // count[0] holds the checked boxes and count[1] the unchecked ones.
        int[] count = checkListProgress(item.getHtml());

        boolean allChecked = false;
        int total = count[0] + count[1];
        // A memo with no checklist boxes at all also counts as fully checked.
        if (count[1] == 0) {
            allChecked = true;
        }

        int progress = 0;
        if (total != 0) {
            // The percentage is truncated, so 2 of 3 checked gives 66.
            progress = (int) (((double) count[0] / (double) total) * 100);
        }
        holder.progressBar.setProgress(progress);
        holder.count.setText(count[0] + "/" + total);

        // Only the first whitespace-separated token of the edited stamp, the yyyy-MM-dd date, is
        // used.
        String[] split = item.getEdited().split("\\s+");
        // diff is positive for past days and negative for future ones, so a date two days after
        // today gives -2 and the green colour.
        int diff = getBetweenDay(split[0]);
        int color = getDiffColorId(diff);

        // Only the first row of a date group shows the header, and its check mark and timeline
        // fill come from that row's own checklist.
        if (isSectionHeaderView(position)) {
            String d_day = DateUtils.format2(split[0]);
            holder.diffDay.setText(spannableText(sectionBetweenDay(split[0]), d_day, color));
            if (allChecked) {
                holder.timeline.setIndicatorInternalColor(ContextCompat.getColor(context, color), ContextCompat.getColor(context, color));
                holder.check.setVisibility(View.VISIBLE);
            } else {
                // When not all boxes are checked, the white background colour is passed as the
                // second colour in place of the day colour.
                holder.timeline.setIndicatorInternalColor(ContextCompat.getColor(context, color), ContextCompat.getColor(context, R.color.white_background));
                holder.check.setVisibility(View.INVISIBLE);
            }

            holder.headerView.setVisibility(View.VISIBLE);

        } else {
            // GONE rather than INVISIBLE, so rows after a group's first take no space for the
            // header, and a recycled header row is reset.
            holder.headerView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Memo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    /**
     * Sections are rebuilt from the new list before RecyclerView is told to rebind.
     */
    public void swapData(ArrayList<Memo> objects){
        this.items = objects;
        notifyDataSectionChanged();
    }

    /**
     * Call this after changing the list in place, since plain notifyDataSetChanged would keep
     * header positions from the old contents.
     */
    public void notifyDataSectionChanged(){
        setupSections();
        notifyDataSetChanged();
    }

    public List<Memo> getItems(){
        return items;
    }


    /**
     * Splits the HTML on a block separator and, only in blocks that begin with the checklist
     * marker, counts each occurrence of the checked marker and of the unchecked marker, each
     * followed by a space. Returns {checked, unchecked}, and text with no checklist blocks gives
     * {0, 0}.
     */
    public int[] checkListProgress(String html) {
        String[] checks = html.split("〔∵〕");
        int[] result = new int[2];
        int checked = 0;
        int unchecked = 0;

        for (String s : checks) {
            if (s.startsWith("〔che〕")) {
                int index = -1;
                while ((index = s.indexOf("〔v〕 ", index + 1)) >= 0) {
                    checked++;
                }
                // The first loop leaves index at -1, so this scan also starts from the beginning
                // of the block.
                while ((index = s.indexOf("〔 〕 ", index + 1)) >= 0) {
                    unchecked++;
                }
            }
        }
        result[0] = checked;
        result[1] = unchecked;
        return result;
    }

    /**
     * Loads the memo's font from the font directory by file name, falling back to the default
     * typeface when no name is set or the file is absent.
     */
    private Typeface noteTypeface(Memo note) {
        Typeface typeface = Typeface.DEFAULT;
        String font = note.getFont();
        if (!TextUtils.isEmpty(font)) {
            File file = new File(PathUtils.DIRECTORY_FONT + font);
            if (file.exists()) {
                typeface = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + font);
            }
        }
        return typeface;
    }

    /**
     * Returns a relative-day label for a yyyy-MM-dd date, where the count is today minus that
     * date.
     */
    private String sectionBetweenDay(String startDay) {
        // Today is formatted and then parsed back so both dates are midnight of their day. A
        // whole-day difference can then be taken, rounded over the hour a clock change moves.
        Calendar c = Calendar.getInstance();

        Date todayDate = null;
        Date startDate = null;
        try {
            startDate = sdf.parse(startDay);
            todayDate = sdf.parse(sdf.format(c.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int diffDay = (int) Math.round((todayDate.getTime() - startDate.getTime()) / (60 * 60 * 24 * 1000.0));

        String word;
        // Besides the fixed words for 2, 1, 0 and -1, counts are formatted into a template; for
        // future days the count is negated, so five days ahead (-5) fills in 5.
        if (diffDay > 2) {
            word = String.format(Locale.US, context.getString(R.string.time_08), diffDay);
        } else if (diffDay == 2) {
            word = context.getString(R.string.todo_036);
        } else if (diffDay == 1) {
           word = context.getString(R.string.time_10);
        } else if (diffDay == 0) {
            word = context.getString(R.string.time_11);
        } else if (diffDay == -1) {
           word = context.getString(R.string.time_12);
        } else {
            word = String.format(Locale.US, context.getString(R.string.time_09), -diffDay);
        }

        return word;
    }

    /**
     * Gives the same whole-day difference as sectionBetweenDay, positive for past dates, and is
     * used to choose the colour.
     */
    private int getBetweenDay(String startDay) {
        Calendar c = Calendar.getInstance();

        Date todayDate = null;
        Date startDate = null;
        try {
            startDate = sdf.parse(startDay);
            todayDate = sdf.parse(sdf.format(c.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return (int) Math.round((todayDate.getTime() - startDate.getTime()) / (60 * 60 * 24 * 1000.0));
    }

    /**
     * Joins the label and the date with three spaces, colours the whole text, bolds the label, and
     * shrinks the date to 85% while raising it slightly.
     */
    private SpannableString spannableText(String diffDay, String d_day, int color) {
        String temp = diffDay + "   " + d_day;
        SpannableString ss = new SpannableString(temp);
        // The position where the date part starts splits the bold range from the small, raised
        // range.
        int index = temp.indexOf(d_day);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), 0, ss.length(), 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, index, 0);
        ss.setSpan(new RelativeSizeSpan(0.85f), index, ss.length(), 0);
        ss.setSpan(new SuperscriptSpanAdjuster(), index, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * Raises text by a fraction of the font ascent. Ascent is negative, so adding it moves the
     * baseline up: with an ascent of -40 the shift is -3 after truncating -3.4. Applying it in
     * both measure and draw keeps layout and drawing in step.
     */
    private class SuperscriptSpanAdjuster extends MetricAffectingSpan {
        double ratio = 0.085;

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.baselineShift += (int) (paint.ascent() * ratio);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.baselineShift += (int) (paint.ascent() * ratio);
        }
    }

    /**
     * Walks the list once, and a new group starts whenever the formatted date differs from the
     * previous row's, so only adjacent rows with equal dates merge. For dates A, A, B the starts
     * are [0, 2] and the row-to-group map is [0, 0, 1]. Each section string joins the relative-day
     * label, the formatted date and the unchecked count of the group's first row with a ∀
     * separator.
     */
    private void setupSections() {

        List<String> sectionList = new ArrayList<>();
        List<Integer> sectionPositionList = new ArrayList<>();

        sectionForPositions = new int[items.size()];

        String lastHeader = null;

        for (int i = 0; i < items.size(); i++) {
            Memo item = items.get(i);
            String[] split = item.getEdited().split("\\s+");
            String key = DateUtils.format2(split[0]);
            int[] count = checkListProgress(item.getHtml());

            if (lastHeader == null || !lastHeader.equals(key)) {
               String word = sectionBetweenDay(split[0]) + "∀" + key + "∀" + count[1];
               sectionList.add(word);
               sectionPositionList.add(i);
            }
            // This is recorded after a possible add, so size minus one is the current group's
            // index.
            sectionForPositions[i] = sectionList.size() - 1;
            lastHeader = key;
        }
        sections = new String[sectionList.size()];
        positionForSections = new Integer[sectionPositionList.size()];
        sections = sectionList.toArray(sections);
        positionForSections = sectionPositionList.toArray(positionForSections);
    }

    /**
     * A linear scan over the group starts, true only for the first row of a group.
     */
    private boolean isSectionHeaderView(int position) {
        for (Integer headPosition : positionForSections) {
            if (headPosition == position) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0 is today, -1 is tomorrow and anything below -1 is a later day, while any past day falls to
     * the grey default.
     */
    private int getDiffColorId(int diff) {
        int colorId;
        if (diff == 0) {
            colorId = R.color.colorPrimary;
        } else if (diff == -1) {
            colorId = R.color.deco_date_blue;
        } else if (diff < -1) {
            colorId = R.color.deco_green;
        } else {
            colorId = R.color.deco_grey_03;
        }
        return colorId;
    }


    public class GroupHolder extends RecyclerView.ViewHolder {
        ImageView check;
        TextView note;
        TextView diffDay;
        RoundTimelineView timeline;
        TextView count;
        ZzHorizontalProgressBar progressBar;
        RelativeLayout headerView;

        private GroupHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.group_header);
            timeline = itemView.findViewById(R.id.todo_timeline);
            check = itemView.findViewById(R.id.todo_check);
            diffDay = itemView.findViewById(R.id.todo_diffDay);
            progressBar = itemView.findViewById(R.id.todo_progressBar);
            count = itemView.findViewById(R.id.todo_count);
            note = itemView.findViewById(R.id.todo_note);

            // The context must be a GroupTodoActivity or the click fails with a cast error. A tap
            // while the position is unknown is dropped.
            itemView.setOnClickListener(v -> {
                if (getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION)
                    ((GroupTodoActivity) context).GroupTodoItemClick(items, getAbsoluteAdapterPosition());
            });
        }
    }
}
