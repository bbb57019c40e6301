/*
 * Binds a list of memos to cards grouped by month, serving both the RecyclerView rows and the
 * SectionIndexer and pinned-header callbacks from one set of section arrays. setupSections walks
 * the items once and records three things: each month's label with its count from the database,
 * the first position of each month, and the section index of each position. Row binding, the
 * pinned header and the index queries all read those arrays. Only setupSections rebuilds them, so
 * any change to the list must go through swapData or notifyDataSectionChanged before the view
 * redraws. Selection is tracked by adapter position, and row taps are forwarded to the hosting
 * activity.
 */
package com.priviria.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.priviria.decodiary.R;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Lists one folder's memos, or the favourite memos, with a pinned month header. Rows are grouped
 * into sections, one per run of adjacent memos from the same month. The items are expected in
 * month order, so each month forms a single run.
 */
public class GroupFolderAdapter extends RecyclerView.Adapter<GroupFolderAdapter.GroupHolder> implements SectionIndexer, PinnedHeaderGroupView.PinnedHeaderInterface {
    private Context context;
    private RequestManager glide;

    private ArrayList<Memo> items;
    private Folder folder;
    /**
     * Total memo count for the folder or for the favourites, shown unchanged in every section
     * header and refreshed only by setupSections.
     */
    private String allCount;

    private boolean isSelection;
    /**
     * Keyed by adapter position, not by memo id. Only selected positions are stored, so size() is
     * the selected count.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    private RelativeLayout headerView;
    private TextView list_header_date, list_header_total, list_header_count;
    /**
     * Built together by setupSections. sections[i] is the label of section i,
     * positionForSections[i] is its first position, and sectionForPositions[p] is the section that
     * holds position p.
     */
    private String[] sections = null;
    private Integer[] positionForSections = null;
    private int[] sectionForPositions = null;

    /**
     * Parses the plain year-month-day strings handed to dateFormat.
     */
    private SimpleDateFormat df_diffYMD;

    public GroupFolderAdapter(Context context, RequestManager glide, ArrayList<Memo> items, Folder folder) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        this.folder = folder;

        // Ids come from the memo id, so each memo in the list must have its own id.
        setHasStableIds(true);

        this.df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Sections are built at once from the initial items and database counts, so the database
        // must be ready when the adapter is created.
        setupSections();
    }

    @NonNull
    @Override
    public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_folder_item, null);
        return new GroupHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupHolder holder, int position) {
        Memo item = items.get(position);

        HtmlUtils.setListImageView(item.getHtml(), glide, holder.cardView, holder.photo, holder.video_icon, holder.photo_count);
        holder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0.5f));
        holder.note.setTypeface(noteTypeface(item));
        holder.note.setText(noteSpannableText(item));
        holder.date.setText(DateUtils.format2(item.getEdited(), ".", true, false, true));

        // The background field holds a colour name and a pattern name separated by a horizontal
        // bar. Both parts must be present, or the second index throws.
        String[] bgColor = item.getBgColor().split("\\―");
        String colorName = bgColor[0];
        String patternName = bgColor[1];

        // Names are resolved at runtime against the app package, and an unknown name yields 0.
        int colorId = context.getResources().getIdentifier(colorName, "color", context.getPackageName());

        // A plain colour background is used when either part matches its plain marker. Otherwise
        // the pattern drawable is tinted with the colour.
        if (colorName.equals(Utils.COLOR_00C) || patternName.equals(Utils.PATTERN_00C)) {
            holder.parent.setBackgroundResource(colorId);
        } else {
            @SuppressLint("DiscouragedApi") int patternId = context.getResources().getIdentifier(patternName, "drawable", context.getPackageName());

            Drawable drawable = ContextCompat.getDrawable(context, patternId);

            // If no drawable is found, the background is left as it was.
            if (drawable != null) {
                // mutate() gives this row its own drawable state, so the filter does not reach
                // other rows that share the pattern resource. SRC_IN paints the colour only where
                // the pattern is drawn.
                drawable.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN));
                holder.parent.setBackground(drawable);
            }
        }

        // Only the first memo of each month shows the inline header. Its text is split on the
        // hyphen that setupSections writes between label and count, so the month label itself must
        // contain no hyphen.
        if (isSectionHeaderView(position)) {
            String sectionText = getSections()[getSectionForPosition(position)].toString();
            holder.group_header_date.setText(sectionText.split("-")[0]);
            holder.group_header_count.setText(sectionText.split("-")[1]);
            holder.group_header_total.setText(allCount);
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }

        // Holders are recycled, so every full bind sets the selected state both ways.
        if (isSelection && getSelectedIds().get(position)) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull GroupHolder holder, int position, @NonNull List<Object> payloads) {
        // The unSelection payload only clears the highlight, without rebinding text and images.
        // Any other payload is ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String && TextUtils.equals((String) payload, "unSelection")) {
                    holder.itemView.setSelected(false);
                }
            }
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
     * Replaces the list, then rebuilds the section arrays before refreshing, so the headers match
     * the new items.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void swapData(ArrayList<Memo> mMemoArray) {
        setItems(mMemoArray);
        notifyDataSectionChanged();
    }

    /**
     * Memo list 변동 시 여기 있는 코드 호출
     */
    @SuppressLint("NotifyDataSetChanged")
    public void notifyDataSectionChanged() {
        setupSections();
        notifyDataSetChanged();
    }

    /**
     * Does not rebuild sections. Call notifyDataSectionChanged afterwards, or the section arrays
     * still describe the old list.
     */
    public void setItems(ArrayList<Memo> mMemoArray) {
        this.items = mMemoArray;
    }

    public List<Memo> getItems() {
        return items;
    }

    public void setSelection(boolean selection) {
        isSelection = selection;
    }

    public boolean isSelection() {
        return isSelection;
    }

    private void intSelection() {
        isSelection = false;
        selectedItemIds = new SparseBooleanArray();
    }

    public void toggleSelection(int position) {
        // SparseBooleanArray.get returns false for an absent key, so an unselected position
        // becomes selected.
        selectView(position, !selectedItemIds.get(position));
    }

    public void selectView(int position, boolean value) {
        if (value) {
            // Deselecting deletes the key instead of storing false, so getSelectedCount counts
            // only selected rows.
            selectedItemIds.put(position, value);
        } else {
            selectedItemIds.delete(position);
        }
        notifyItemChanged(position);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void allSelection(boolean input) {
        // Starts from a fresh array. True stores every position from 0 to size - 1, and false
        // leaves the array empty.
        selectedItemIds = new SparseBooleanArray();

        if (input) {
            for (int i = 0; i < items.size(); i++) {
                selectedItemIds.put(i, input);
            }
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    public void selectedItemRemoved() {
        // Keys of a SparseBooleanArray are kept in ascending order, so walking from the end
        // removes the highest positions first and each remaining key still points at its memo.
        // Example: with positions 1 and 3 selected among five items, index 3 is removed, then
        // index 1.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            int position = getSelectedIds().keyAt(i);
            items.remove(position);
        }

        // Removing items shifts positions, so the sections and counts are rebuilt.
        notifyDataSectionChanged();
    }

    public void unSelectionItemChanged() {
        // Clears the highlight on every row through the partial-bind payload, then drops selection
        // mode and all selected positions.
        notifyItemRangeChanged(0, getItemCount(), "unSelection");
        intSelection();
    }

    public String dateTimeFormat(String date, String time) {
        // A date or time equal to "0" is replaced by its fallback string. Otherwise the date is
        // reformatted and the time kept as given, and the two are joined by two spaces.
        String dateText = (date.equals("0")) ? context.getString(R.string.todo_014) : dateFormat(date);
        StringBuilder sb = new StringBuilder(dateText);
        sb.append("  ");

        if (time.equals("0")) {
            sb.append(context.getString(R.string.todo_013));
        } else {
            sb.append(time);
        }

        return sb.toString();
    }

    private String dateFormat(String date) {
        SimpleDateFormat sdf;

        // Japanese and Korean get a numeric dotted form, and other languages a month-name form.
        switch (Utils.language) {
            case "ja":
            case "ko":
                sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
                break;

            default:
                sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;
        }

        try {
            return sdf.format(df_diffYMD.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    private boolean checkString(String str) {
        // True only for a non-null string with at least one non-whitespace character.
        return str != null && str.trim().length() != 0;
    }

    private String getReplaceHtml(String html) {
        // A null or empty input yields an empty string.
        if (TextUtils.isEmpty(html)) return "";
        // The lazy .*? ends each match at the first closing bracket, so every img tag is removed
        // on its own and the text between tags is kept. Case is ignored.
        return Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE).matcher(html).replaceAll("");
    }

    private SpannableStringBuilder noteSpannableText(Memo item) {
        final String date = item.getEdited();
        // The edited stamp's first whitespace-separated token must be year-month-day. Its third
        // field, the day, leads the text with a trailing space, drawn in the day's colour at 1.5
        // times size in serif.
        final String[] ymd = date.split("\\s+");
        final String day = ymd[0].split("-")[2];

        SpannableStringBuilder ssb = new SpannableStringBuilder(day).append(" ");

        ssb.setSpan(new ForegroundColorSpan(Utils.getDayColor(context, ymd[0])), 0, ssb.length(), 0);
        ssb.setSpan(new RelativeSizeSpan(1.5f), 0, ssb.length(), 0);
        ssb.setSpan(new TypefaceSpan("serif"), 0, ssb.length(), 0);

        // When the note field is empty, a media placeholder built from the HTML is shown instead
        // of the rendered HTML.
        if (!TextUtils.isEmpty(item.getNote())) {
            ssb.append(HtmlUtils.getSpanFromHtml(context, item.getHtml()));
        } else {
            ssb.append(HtmlUtils.emptyMediaText(context, item.getHtml()));
        }

        return ssb;
    }

    private Typeface noteTypeface(Memo item) {
        Typeface noteFont = Typeface.DEFAULT;
        String font = item.getFont();

        // The memo's font file is used only if it exists in the font directory; otherwise the
        // default typeface is kept. The file is loaded again on each bind.
        if (!TextUtils.isEmpty(font) && new File(PathUtils.DIRECTORY_FONT + font).exists()) {
            noteFont = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + font);
        }

        return noteFont;
    }


    ///////////////////////////// HEADER //////////////////////////////////

    /**
     * Tells whether the pinned header is pushed up by the next section header.
     *
     * @param position The position of the list item that will be bound
     * @return PINNED_HEADER_PUSHED_UP if the next item starts a section, otherwise
     * PINNED_HEADER_VISIBLE
     */
    @Override
    public int getPinnedHeaderState(int position) {
        // position + 1 may be past the end. It then matches no section start, and the header stays
        // visible.
        if (isSectionHeaderView(position + 1)) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public View getPinnedHeaderView(int position) {
        // One view is inflated lazily and reused for every call. Only its header sub-layout is
        // returned, with the texts rewritten for each position.
        if (headerView == null) {
            View v = LayoutInflater.from(context).inflate(R.layout.group_folder_item, null);
            headerView = v.findViewById(R.id.group_header);
            list_header_date = v.findViewById(R.id.group_header_date);
            list_header_total = v.findViewById(R.id.group_header_total);
            list_header_count = v.findViewById(R.id.group_header_count);
        }

        // With no items the section array is empty, so the texts are left as they were.
        if (!items.isEmpty()) {
            String sectionText = getSections()[getSectionForPosition(position)].toString();
            list_header_date.setText(sectionText.split("-")[0]);
            list_header_count.setText(sectionText.split("-")[1]);
            list_header_total.setText(this.allCount);
        }

        return headerView;
    }

    // One section per month: "<formatted month>-<memo count of that month>"
    // A null folder lists the favourite memos (GroupFavoriteActivity) with the favourite counts.
    private void setupSections() {
        // Read once per rebuild and shared by every header.
        this.allCount = String.valueOf(folder != null ? Utils.db.getAllMemoCountByFolder(folder.getId()) : Utils.db.getAllMemoFavoriteCount());

        List<String> sections = new ArrayList<>();
        List<Integer> positionForSection = new ArrayList<>();
        sectionForPositions = new int[items.size()];
        String past = null;
        int sectionPosition = 0;

        for (Memo item : items) {
            // Splitting on the hyphen gives the year at index 0 and the month at index 1. A memo
            // joins the current section when its formatted month equals the previous memo's, so
            // the items must already be ordered by month.
            final String[] ymd = item.getEdited().split("-");
            String date = DateUtils.format(ymd[0], ymd[1]);

            if (past == null || !past.equals(date)) {
                // The count shown for a month comes from the database, not from the rows in this
                // list.
                sections.add(date + "-" + String.valueOf(folder != null ? Utils.db.getMonthMemoCountByFolder(ymd[0] + "-" + ymd[1], folder.getId())
                        : Utils.db.getMonthFavoriteCount(ymd[0] + "-" + ymd[1])));
                positionForSection.add(sectionPosition);
            }
            // Example: with three memos, where the first two share a month, sections has two
            // entries, positionForSections is [0, 2] and sectionForPositions is [0, 0, 1].
            sectionForPositions[sectionPosition++] = sections.size() - 1;
            past = date;
        }
        this.sections = new String[sections.size()];
        this.positionForSections = new Integer[positionForSection.size()];
        this.sections = sections.toArray(this.sections);
        this.positionForSections = positionForSection.toArray(this.positionForSections);
    }

    private boolean isSectionHeaderView(int position) {
        // A linear scan of the section starts. A position outside the list matches none and
        // returns false.
        for (Integer positionForSection : positionForSections) {
            if (positionForSection == position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionPosition) {
        return positionForSections[sectionPosition];
    }

    @Override
    public int getSectionForPosition(int position) {
        // An out-of-range position, as on an empty list, falls back to section 0.
        try {
            return sectionForPositions[position];
        } catch (Exception e) {
            return 0;
        }
    }

    public class GroupHolder extends RecyclerView.ViewHolder {
        RelativeLayout headerView;
        TextView group_header_date, group_header_total, group_header_count;
        RelativeLayout parent;
        CardView cardView;
        ImageView photo, video_icon;
        TextView photo_count;
        TextView note, date;


        private GroupHolder(@NonNull View itemView) {
            super(itemView);
            // Views are looked up once per holder, so binding only sets values.
            headerView = itemView.findViewById(R.id.group_header);
            group_header_date = itemView.findViewById(R.id.group_header_date);
            group_header_total = itemView.findViewById(R.id.group_header_total);
            group_header_count = itemView.findViewById(R.id.group_header_count);

            parent = itemView.findViewById(R.id.group_parent);
            cardView = itemView.findViewById(R.id.group_cardView);
            photo = itemView.findViewById(R.id.group_photo);
            video_icon = itemView.findViewById(R.id.group_video_icon);
            photo_count = itemView.findViewById(R.id.group_photo_count);
            note = itemView.findViewById(R.id.group_note);
            date = itemView.findViewById(R.id.group_date);

            Utils.setListCardViewSize(cardView, 108, 81);
            Utils.lightingColorFilter(photo);

            // 클릭 이벤트
            itemView.setOnClickListener(view -> {
                // The host must be a GroupFavoriteActivity or a GroupFolderActivity, because any
                // other context throws ClassCastException here. The whole list and the holder's
                // current position are passed on.
                if (context instanceof GroupFavoriteActivity)
                    ((GroupFavoriteActivity) context).GroupFavoriteItemClick(items, getAbsoluteAdapterPosition());
                else
                    ((GroupFolderActivity) context).GroupFolderItemClick(items, getAbsoluteAdapterPosition());
            });

            // LongClick 선택
            itemView.setOnLongClickListener(view -> {
                if (context instanceof GroupFavoriteActivity)
                    ((GroupFavoriteActivity) context).GroupFavoriteItemLongClick(getAbsoluteAdapterPosition());
                else
                    ((GroupFolderActivity) context).GroupFolderItemLongClick(getAbsoluteAdapterPosition());
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }
    }
}
