/*
 * Adapts a list of memos to RecyclerView rows, in a full layout with a horizontal photo strip or a
 * simpler layout with one photo. Each bind reads the current display flags, so after swapData
 * changes them, notifyDataSectionChanged rebuilds everything. When sortBy is not 2 and listMonthly
 * is off, setupSections groups consecutive memos by year and month into three parallel arrays. The
 * in-row headers, the pinned header and the SectionIndexer methods all read those arrays.
 * Selection state lives in selectedItemIds, keyed by adapter position, and the notify helpers send
 * string payloads so that only the changed part of each row is redrawn.
 */
package com.priviria.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.lib.flipview.FlipView;
import com.priviria.lib.timeline.RoundTimelineView;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ListMemoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer, PinnedHeaderListView.PinnedHeaderInterface {

    private Context context;
    private RequestManager glide;
    private ArrayList<Memo> items = new ArrayList<>();

    /**
     * Keyed by adapter position, not memo id, and only true entries are stored, so size() is the
     * number of selected rows.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    /**
     * Filled only by setupSections. sections holds one label per run of same-month rows,
     * positionForSections holds the first position of each run, and sectionForPositions maps each
     * row to its run index.
     */
    private String[] sections = null;
    private Integer[] positionForSections = null;
    private int[] sectionForPositions = null;
    /**
     * Row count per section, parallel to sections; for example, runs starting at positions 0 and 2
     * in five items give counts 2 and 3.
     */
    private ArrayList<Integer> sectionItemCount = new ArrayList<>();

    /**
     * A value of 1 selects the created date for grouping, display and color; any other value
     * selects the edited date, and 2 also turns off sections and headers.
     */
    private int sortBy;
    private boolean listMonthly;
    private boolean listSimply;
    private boolean listBg;
    private boolean listRich;
    private boolean listFont;
    private boolean listTimestamp;
    private int listLines;
    private boolean listChecklist;
    private boolean listFavorite;
    private boolean listDateDiff;

    private boolean isSelection;

    private SimpleDateFormat sdfYMD;

    /**
     * Pixel sizes for the timeline indicator. dimen_16 and dimen_21 depend on listSimply and are
     * read again in setItems; dimen_7 and dimen_12 are read only here.
     */
    private int dimen_7;
    private int dimen_12;
    private int dimen_16;
    private int dimen_21;

    /**
     * Views for the single pinned header, inflated lazily by getPinnedHeaderView and separate from
     * each row's own header views.
     */
    private RelativeLayout headerView;
    private TextView list_header_date;
    private TextView list_header_total;
    private TextView list_header_count;

    // Constructor
    public ListMemoAdapter(Context context, RequestManager glide, ArrayList<Memo> items,
                           int sortBy,
                           int listLines,
                           boolean listMonthly,
                           boolean listSimply,
                           boolean listBg,
                           boolean listRich,
                           boolean listFont,
                           boolean listTimestamp,
                           boolean listChecklist,
                           boolean listFavorite,
                           boolean listDateDiff) {
        this.context = context;
        this.glide = glide;
        this.sortBy = sortBy;
        this.listMonthly = listMonthly;
        this.listSimply = listSimply;
        this.listBg = listBg;
        this.listRich = listRich;
        this.listFont = listFont;
        this.listTimestamp = listTimestamp;
        this.listLines = listLines;
        this.listChecklist = listChecklist;
        this.listFavorite = listFavorite;
        this.listDateDiff = listDateDiff;


        // Stable ids come from getItemId, which returns the memo id, so each memo in the list
        // needs a distinct id.
        setHasStableIds(true);

        // Locale.US keeps the digits ASCII, so parsing the stored yyyy-MM-dd strings in
        // getBetweenDay does not depend on the device locale.
        sdfYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        dimen_7 = context.getResources().getDimensionPixelSize(R.dimen.dimen_7s);
        dimen_12 = context.getResources().getDimensionPixelSize(R.dimen.dimen_12s);
        dimen_16 = context.getResources().getDimensionPixelSize(listSimply ? R.dimen.dimen_16s : R.dimen.dimen_16);
        dimen_21 = context.getResources().getDimensionPixelSize(listSimply ? R.dimen.dimen_21s : R.dimen.dimen_21_5);

        // The items must be copied in before setupSections, which walks them to build the section
        // arrays.
        insertItems(items);
        setupSections();
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(listSimply ? R.layout.list_item_simply : R.layout.list_item_memo, null);

        // Each holder type has its own view type (getItemViewType). Each finds only the views its
        // layout has, and the rest stay null, so every use of photo, cardView, recycler, favorite
        // or folder_name below is guarded by listSimply.
        return listSimply ? new SimpleHolder(v) : new MemoHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);

        MemoViewHolder v_holder = (MemoViewHolder) holder;
        Memo memo = items.get(position);

        // bgColor
        String[] splitBgColor = memo.getBgColor().split("―");
        // getBgColor must hold a color resource name and a pattern resource name joined by "―";
        // with fewer than two parts the second index throws.
        String bgColor = splitBgColor[0];
        String bgPattern = splitBgColor[1];

        // getIdentifier returns 0 when no resource has that name.
        int color_id = context.getResources().getIdentifier(bgColor, "color", context.getPackageName());
        // With backgrounds off, the row background is cleared so a recycled row does not keep an
        // earlier memo's color.
        if (!listBg) {
            v_holder.parent.setBackgroundResource(0);
        } else {
            // A pattern drawable is tinted only when neither the color nor the pattern equals its
            // Utils "00C" constant; otherwise the plain color resource is used.
            if (!bgColor.equals(Utils.COLOR_00C) && !bgPattern.equals(Utils.PATTERN_00C)) {
                int pattern_id = context.getResources().getIdentifier(bgPattern, "drawable", context.getPackageName());

                Drawable d = ContextCompat.getDrawable(context, pattern_id);
                if (d != null) {
                    // mutate() gives this row its own drawable state, so the color filter does not
                    // tint other drawables loaded from the same resource.
                    d = d.mutate();
                    d.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, color_id), PorterDuff.Mode.SRC_IN));

                    v_holder.parent.setBackground(d);
                }
            } else {
                v_holder.parent.setBackgroundResource(color_id);
            }
        }

        // photo
        if (listSimply) {
            HtmlUtils.setListImageView(memo.getHtml(), glide, v_holder.cardView, v_holder.photo, v_holder.video_icon, v_holder.photo_count);
        } else {
            // A new horizontal layout manager is set on each bind. The nested list gets a marker
            // "audio" entry when the html holds an audio path, and the strip is hidden when there
            // is nothing to show.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            v_holder.recycler.setLayoutManager(layoutManager);
            v_holder.recycler.setHasFixedSize(true);
            v_holder.recycler.setNestedScrollingEnabled(false);

            ArrayList<String> photoList = HtmlUtils.getMediaMimeFromHtml(memo.getHtml());
            if (HtmlUtils.isAudioPathFromHtml(memo.getHtml()))
                photoList.add("audio");
            if (!photoList.isEmpty()) {
                ListPhotoAdapter adapter = new ListPhotoAdapter(context, glide, photoList, 0);
                v_holder.recycler.setAdapter(adapter);
                v_holder.recycler.setVisibility(View.VISIBLE);
            } else {
                v_holder.recycler.setVisibility(View.GONE);
            }
        }

        // note
        v_holder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(listSimply ? 0.5f : 0));
        v_holder.note.setTypeface(listFont ? noteTypeface(memo) : Typeface.DEFAULT);
        v_holder.note.setMaxLines(listSimply ? 2 : listLines);
        v_holder.note.setText(noteSpannableText(memo));

        // day
        String[] yearMonthDay = getDateString(memo).split("\\s+");
        String[] date = yearMonthDay[0].split("-");

        // The day number appears on the first row and on every row whose date token differs from
        // the row above, so a run of same-day memos shows it once.
        boolean dayView = false;
        if (position == 0)
            dayView = true;

        if (position > 0) {
            String[] prevDate = getDateString(items.get(position - 1)).split("\\s+");

            if (!yearMonthDay[0].equals(prevDate[0]))
                dayView = true;
        }

        if (dayView) {
            v_holder.day.setVisibility(View.VISIBLE);
            v_holder.day.setText(date[2]);
            // The two size/margin pairs come from the dimensions read in the constructor and
            // setItems: 12/16 on a row that shows the day, 7/21 on the rest.
            v_holder.timeline.setIndicatorSizeMargin(dimen_12, dimen_16);
        } else {
            v_holder.day.setVisibility(View.GONE);
            v_holder.day.setText("");
            v_holder.timeline.setIndicatorSizeMargin(dimen_7, dimen_21);
        }
        // The timeline dot color is derived from the same date token.
        v_holder.timeline.setIndicatorInternalColor(Utils.getDayColor(context, yearMonthDay[0]));

        // favorite
        if (!listSimply)
            v_holder.favorite.setVisibility(memo.getFavorite() == 1 ? View.VISIBLE : View.GONE);

        // folder name
        Folder folder = Utils.db.getMemoFolder(memo.getId());
        // The folder color string must be in a form Color.parseColor accepts, or it throws
        // IllegalArgumentException. The folder is fetched from the database on every bind.
        v_holder.folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
        if (!listSimply) {
            v_holder.folder_name.setText(folder.getName());
            v_holder.folder_name.setTextColor(Color.parseColor(folder.getColor()));
        }

        // date
        v_holder.date.setText(listDateDiff ? getBetweenDay(yearMonthDay[0]) : DateUtils.format2(getDateString(memo), ".", true, false, true));
        v_holder.date.setTextColor(getDateColor());

        // The in-row header appears only in sectioned mode and only on the first row of a section,
        // showing the month label, that section's count and the overall memo count.
        if (!listMonthly && sortBy != 2 && isSectionHeaderView(position)) {
            String dateSection = getSections()[getSectionForPosition(position)].toString();

            v_holder.list_header_date.setText(dateSection);
            v_holder.list_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
            v_holder.list_header_total.setText(String.valueOf(getMemoCount()));

            // On position 0 the header keeps its layout space but is not drawn, and on later
            // section starts it is visible.
            v_holder.headerView.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            v_holder.headerView.setVisibility(View.GONE);
        }

        // 선택UI
        if (isSelection) {
            v_holder.flipView.setVisibility(View.VISIBLE);

            // The flip state is set without animation because this is a full rebind of a possibly
            // recycled view.
            if (getSelectedIds().get(position)) {
                v_holder.flipView.flipSilently(true);
                v_holder.itemView.setSelected(true);
            } else {
                v_holder.flipView.flipSilently(false);
                v_holder.itemView.setSelected(false);
            }
        } else {
            v_holder.flipView.setVisibility(View.GONE);
            v_holder.itemView.setSelected(false);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        MemoViewHolder v_holder = (MemoViewHolder) holder;

        // An empty payload list means a full rebind. Otherwise each String payload refreshes only
        // its own part of the row, and non-String payloads are ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(v_holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    // bgColor
                    if (TextUtils.equals((CharSequence) payload, "bgColor")) {
                        String[] fullBgColor = items.get(position).getBgColor().split("―");
                        String bgColor = fullBgColor[0];
                        String bgPattern = fullBgColor[1];

                        int color_id = context.getResources().getIdentifier(bgColor, "color", context.getPackageName());
                        // Same choice as the full bind, but with no listBg check, because
                        // selectedBgColorChanged posts this payload only when listBg is on.
                        if (bgColor.equals(Utils.COLOR_00C) || bgPattern.equals(Utils.PATTERN_00C)) {
                            v_holder.parent.setBackgroundResource(color_id);
                        } else {
                            int pattern_id = context.getResources().getIdentifier(bgPattern, "drawable", context.getPackageName());

                            Drawable d = ContextCompat.getDrawable(context, pattern_id);
                            if (d != null) {
                                d = d.mutate();
                                d.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, color_id), PorterDuff.Mode.SRC_IN));

                                v_holder.parent.setBackground(d);
                            }
                        }
                    } else if (TextUtils.equals((CharSequence) payload, "folder")) {
                        // folder name
                        Memo memo = items.get(position);
                        // Re-reads the folder from the database, so a folder change for the
                        // selected memos shows without a full rebind.
                        Folder folder = Utils.db.getMemoFolder(memo.getId());
                        v_holder.folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
                        if (!listSimply) {
                            v_holder.folder_name.setText(folder.getName());
                            v_holder.folder_name.setTextColor(Color.parseColor(folder.getColor()));
                        }


                    } else if (TextUtils.equals((CharSequence) payload, "selection")) {

                        // Sent by selectedItemChanged after it sets isSelection, so each row shows
                        // the flip view and its selected state from selectedItemIds.
                        v_holder.flipView.setVisibility(View.VISIBLE);

                        if (getSelectedIds().get(position)) {
                            v_holder.flipView.flipSilently(true);
                            v_holder.itemView.setSelected(true);
                        } else {
                            v_holder.flipView.flipSilently(false);
                            v_holder.itemView.setSelected(false);
                        }

                    } else if (TextUtils.equals((CharSequence) payload, "unSelection")) {

                        v_holder.flipView.setVisibility(View.GONE);
                        v_holder.itemView.setSelected(false);

                    } else if (TextUtils.equals((CharSequence) payload, "timestamp")) {

                        Memo memo = items.get(position);

                        // note
                        v_holder.note.setText(noteSpannableText(memo));

                    } else if (TextUtils.equals((CharSequence) payload, "darkPhoto")) {

                        // The simple layout re-applies the lighting filter to its one photo, while
                        // the full layout forwards the same payload to every item of the nested
                        // photo adapter.
                        if (listSimply) {
                            Utils.lightingColorFilter(v_holder.photo);
                        } else {
                            ListPhotoAdapter adapter = (ListPhotoAdapter) v_holder.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "darkPhoto");
                            }
                        }

                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A holder of one layout is never reused for the other after swapData changes listSimply.
        return listSimply ? 1 : 0;
    }

    public int getMemoCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Memo ids serve as the stable ids enabled in the constructor.
        return items.get(position).getId();
    }

    public Memo getItem(int position) {
        return items.get(position);
    }

    public void swapData(ArrayList<Memo> items,
                         int sortBy,
                         int listLines,
                         boolean listMonthly,
                         boolean listSimply,
                         boolean listBg,
                         boolean listRich,
                         boolean listFont,
                         boolean listTimestamp,
                         boolean listChecklist,
                         boolean listFavorite,
                         boolean listDateDiff) {
        // setItems only stores the new state; the following call rebuilds the sections before
        // notifyDataSetChanged, so rebinding rows read the new section arrays.
        setItems(items, sortBy, listLines, listMonthly, listSimply, listBg, listRich, listFont, listTimestamp, listChecklist, listFavorite, listDateDiff);

        notifyDataSectionChanged();
    }

    public void notifyDataSectionChanged() {
        // setupSections must run before the rebind, because onBindViewHolder and the pinned header
        // index into the section arrays by position.
        setupSections();
        notifyDataSetChanged();
    }

    /**
     * Updates the flags, dimensions and items without rebuilding sections or notifying; callers
     * that use it alone must call notifyDataSectionChanged afterwards.
     */
    public void setItems(ArrayList<Memo> items, int sortBy, int listLines, boolean listMonthly, boolean listSimply, boolean listBg, boolean listRich, boolean listFont, boolean listTimestamp,
                         boolean listChecklist, boolean listFavorite, boolean listDateDiff) {
        this.sortBy = sortBy;
        this.listMonthly = listMonthly;
        this.listSimply = listSimply;
        this.listBg = listBg;
        this.listRich = listRich;
        this.listFont = listFont;
        this.listTimestamp = listTimestamp;
        this.listLines = listLines;
        this.listChecklist = listChecklist;
        this.listFavorite = listFavorite;
        this.listDateDiff = listDateDiff;
        dimen_16 = context.getResources().getDimensionPixelSize(listSimply ? R.dimen.dimen_16s : R.dimen.dimen_16);
        dimen_21 = context.getResources().getDimensionPixelSize(listSimply ? R.dimen.dimen_21s : R.dimen.dimen_21_5);

        insertItems(items);
    }

    public List<Memo> getItems() {
        return items;
    }

    /**
     * True only for a non-null string with at least one non-whitespace character.
     */
    private boolean checkString(String str) {
        return str != null && !str.trim().isEmpty();
    }

    public class MemoViewHolder extends RecyclerView.ViewHolder {
        // Header
        RelativeLayout headerView;
        TextView list_header_date;
        TextView list_header_total;
        TextView list_header_count;

        RelativeLayout parent;
        TextView note;
        TextView date;
        ImageView folder_icon;
        TextView folder_name;
        ImageView favorite;
        TextView day;
        RoundTimelineView timeline;
        FlipView flipView;

        ImageView photo;
        CardView cardView;
        ImageView video_icon;
        TextView photo_count;
        RecyclerView recycler;


        private MemoViewHolder(View itemView) {
            super(itemView);
            // A click is dropped while the holder has no adapter position, for example during a
            // removal animation. The context must be a DecoDiaryActivity, or the cast throws.
            itemView.setOnClickListener(v -> {
                if (getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION)
                    ((DecoDiaryActivity) context).MemoListItemClick(getAbsoluteAdapterPosition());
            });
            // Returning true consumes the long press, so no click follows it.
            itemView.setOnLongClickListener(v -> {
                ((DecoDiaryActivity) context).MemoListItemLongClick(getAbsoluteAdapterPosition());
                return true;
            });
        }
    }


    /**
     * Holder for the full layout; it fills the shared fields, including the photo recycler,
     * favorite icon and folder name, but leaves the single-photo fields null.
     */
    private class MemoHolder extends MemoViewHolder {
        private MemoHolder(View itemView) {
            super(itemView);

            headerView = itemView.findViewById(R.id.list_header);
            list_header_date = itemView.findViewById(R.id.list_header_date);
            list_header_total = itemView.findViewById(R.id.list_header_total);
            list_header_count = itemView.findViewById(R.id.list_header_count);

            parent = itemView.findViewById(R.id.list_parent);
            note = itemView.findViewById(R.id.list_note);
            date = itemView.findViewById(R.id.list_time);
            day = itemView.findViewById(R.id.list_day);
            folder_icon = itemView.findViewById(R.id.list_folder_icon);
            timeline = itemView.findViewById(R.id.list_timeline);
            flipView = itemView.findViewById(R.id.list_flipView);
            recycler = itemView.findViewById(R.id.list_photo_recycler);
            favorite = itemView.findViewById(R.id.list_favorite);
            folder_name = itemView.findViewById(R.id.list_folder_name);
        }
    }


    private class SimpleHolder extends MemoViewHolder {
        private SimpleHolder(View itemView) {
            super(itemView);

            headerView = itemView.findViewById(R.id.list_header);
            list_header_date = itemView.findViewById(R.id.list_header_date);
            list_header_total = itemView.findViewById(R.id.list_header_total);
            list_header_count = itemView.findViewById(R.id.list_header_count);

            parent = itemView.findViewById(R.id.list_parent);
            note = itemView.findViewById(R.id.list_note);
            date = itemView.findViewById(R.id.list_time);
            day = itemView.findViewById(R.id.list_day);
            folder_icon = itemView.findViewById(R.id.list_folder_icon);
            timeline = itemView.findViewById(R.id.list_timeline);
            flipView = itemView.findViewById(R.id.list_flipView);
            cardView = itemView.findViewById(R.id.list_cardView);
            photo = itemView.findViewById(R.id.list_photo);
            video_icon = itemView.findViewById(R.id.list_video_icon);
            photo_count = itemView.findViewById(R.id.list_photo_count);

            // The card size and photo filter are set once when the holder is created, not on each
            // bind.
            Utils.setListCardViewSize(cardView, 100, 75);
            Utils.lightingColorFilter(photo);
        }
    }


    /* Selection*/
    public void setSelection(boolean state) {
        this.isSelection = state;
    }

    public boolean isSelection() {
        return isSelection;
    }

    public void initSelection() {
        // Clears the selection and rebinds every row without a payload; isSelection itself is left
        // unchanged.
        selectedItemIds = new SparseBooleanArray();
        notifyItemRangeChanged(0, getItemCount());
    }

    public void defaultSelection() {
        isSelection = false;
        // Resets the selection state without notifying, so callers redraw the rows themselves, as
        // unSelectedItemChanged does.
        selectedItemIds = new SparseBooleanArray();
    }

    // 토글 선택
    public void toggleSelection(int position) {
        // SparseBooleanArray.get returns false for a missing key, so an unselected position
        // becomes selected and a selected one is removed.
        selectView(position, !selectedItemIds.get(position));
    }

    public void selectView(int position, boolean isSelected) {
        // Deselection deletes the key rather than storing false, which keeps getSelectedCount
        // equal to size().
        if (isSelected)
            selectedItemIds.put(position, isSelected);
        else
            selectedItemIds.delete(position);

        notifyItemChanged(position);
    }

    // === 모두 선택
    public void allSelection(boolean isSelected) {
        // A fresh array clears any earlier selection. Selecting all marks every position holding a
        // Memo, and deselecting leaves the array empty.
        selectedItemIds = new SparseBooleanArray();
        if (isSelected) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof Memo)
                    selectedItemIds.put(i, isSelected);
            }
        }

        notifyItemRangeChanged(0, getItemCount());
    }

    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    // 선택된 배경색 변경
    public void selectedBgColorChanged() {
        if (listBg) {
            // Only the selected rows are rebound, each with a payload that redraws just its
            // background.
            for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
                notifyItemChanged(getSelectedIds().keyAt(i), "bgColor");
            }
        }
    }

    // folder
    public void selectedFolderChanged() {
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            notifyItemChanged(getSelectedIds().keyAt(i), "folder");
        }
    }

    // 선택된 항목 지우기 두개다 됨 반대로 해야함
    public void selectedItemRemoved() {
        // keyAt returns keys in ascending order, so walking from the end removes the highest
        // positions first and lower positions stay valid; for example, selected positions 1 and 3
        // remove index 3, then index 1.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            int key = getSelectedIds().keyAt(i);

            items.remove(key);
        }

        notifyDataSectionChanged();
    }

    public void selectedItemChanged() {
        // isSelection is set before notifying, so any full rebind that happens in the meantime
        // also shows the flip view.
        isSelection = true;
        notifyItemRangeChanged(0, getItemCount(), "selection");
    }

    public void unSelectedItemChanged() {
        // The "unSelection" payload does not read selectedItemIds, so clearing it right after
        // notifying does not change what those rows show.
        notifyItemRangeChanged(0, getItemCount(), "unSelection");
        defaultSelection();
    }
    /* Selection*/


    // re-tint photos when the dark theme is on
    public void darkPhotoChanged() {
        // Payloads are sent only in the dark theme; in the light theme no rows are touched.
        if (Utils.isDarkTheme(context))
            notifyItemRangeChanged(0, getItemCount(), "darkPhoto");
    }

    public void setTimestamp24() {
        // Only the note text is redrawn, and only when timestamps are part of the note.
        if (listTimestamp)
            notifyItemRangeChanged(0, getItemCount(), "timestamp");
    }


    private SpannableStringBuilder noteSpannableText(Memo memo) {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder();
        String note = memo.getNote();

        if (!TextUtils.isEmpty(note)) {
            // The timestamp version applies only in the full layout, and the rich version of the
            // html is used when listRich is on. With both flags off, the plain note text is shown.
            if (!listSimply && listTimestamp) {
                strBuilder.append(HtmlUtils.getTimeSpanFromHtml(context, memo.getHtml(), listChecklist, listRich, false));
            } else {
                if (listRich) {
                    strBuilder.append(HtmlUtils.getSpanFromHtml(context, memo.getHtml(), listChecklist));
                } else {
                    // Korean text: spaces become non-breaking spaces
                    strBuilder.append(Utils.language.equals("ko") ? note.replace(" ", "\u00A0") : note);
                }
            }
        } else {
            // A memo with an empty note gets a text derived from the media in its html instead.
            strBuilder.append(HtmlUtils.emptyMediaText(context, memo.getHtml()));
        }

        return strBuilder;
    }

    private Typeface noteTypeface(Memo memo) {
        Typeface font = Typeface.DEFAULT;
        String face = memo.getFont();

        if (!TextUtils.isEmpty(face)) {
            // The font file name is resolved under the font directory, and the default typeface is
            // kept when the name is empty or the file does not exist.
            if (new File(PathUtils.DIRECTORY_FONT + face).exists())
                font = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + face);
        }

        return font;
    }

    private String getDateString(Memo memo) {
        // sortBy 1 uses the creation date; every other value uses the edit date.
        return sortBy == 1 ? memo.getCreated() : memo.getEdited();
    }

    private int getDateColor() {
        return sortBy == 1 ? ContextCompat.getColor(context, R.color.text_brown) : ContextCompat.getColor(context, R.color.text_indigo);
    }

    private String getBetweenDay(String memoDate) {
        Calendar calendar = Calendar.getInstance();
        Date date = null, nowDate = null;

        try {
            // Both dates are parsed as yyyy-MM-dd, so their time of day is dropped, and today is
            // formatted and parsed again to get local midnight.
            date = sdfYMD.parse(memoDate);
            nowDate = sdfYMD.parse(sdfYMD.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Rounding absorbs days of 23 or 25 hours across clock changes; for example, 47 hours
        // gives 47/24 = 1.96, which rounds to 2.
        int interval = (int) Math.round((nowDate.getTime() - date.getTime()) / (24 * 60 * 60 * 1000.0));

        // A positive interval means the memo date is in the past. Values above 1 and below -1 are
        // formatted with their magnitude, and 1, 0 and -1 each have their own string.
        if (interval > 1)
            memoDate = String.format(Locale.US, context.getString(R.string.time_08), interval);
        else if (interval == 1)
            memoDate = context.getString(R.string.time_10);
        else if (interval == 0)
            memoDate = context.getString(R.string.time_11);
        else if (interval == -1)
            memoDate = context.getString(R.string.time_12);
        else
            memoDate = String.format(Locale.US, context.getString(R.string.time_09), Math.abs(interval));

        return memoDate;
    }

    private long getAudioDuration(String local_path) {
        long duration = 0;
        MediaPlayer mPlayer = null;

        try {
            mPlayer = new MediaPlayer();
            // prepare() runs synchronously, and getDuration returns milliseconds. Any failure
            // yields 0.
            mPlayer.setDataSource(context, Uri.parse(local_path));
            mPlayer.prepare();

            duration = mPlayer.getDuration();
        } catch (Exception e) {
            return 0;
        } finally {
            // The player is released in finally, so it is freed on both the normal path and the
            // early return in the catch block.
            if (mPlayer != null) {
                mPlayer.reset();
                mPlayer.release();
            }
        }

        return duration;
    }

    private void insertItems(ArrayList<Memo> itemArray) {
        // The adapter keeps its own list and copies the elements in, so later changes to the
        // caller's list do not affect it.
        items.clear();
        this.items.addAll(itemArray);
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // The state is PUSHED_UP when the next row starts a new section, and VISIBLE otherwise.
        if (isSectionHeaderView(position + 1)) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }


    @Override
    public View getPinnedHeaderView(int position) {
        // In monthly mode or with sortBy 2 there is no pinned header, and null is returned.
        if (sortBy != 2 && !listMonthly) {
            // The header views are inflated once from the full row layout and reused on every
            // call.
            if (headerView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View item = inflater.inflate(R.layout.list_item_memo, null);

                headerView = item.findViewById(R.id.list_header);
                list_header_date = item.findViewById(R.id.list_header_date);
                list_header_total = item.findViewById(R.id.list_header_total);
                list_header_count = item.findViewById(R.id.list_header_count);
            }

            // With no items the header is returned with its previous or empty texts, because
            // section lookups would have nothing to index.
            if (!items.isEmpty()) {
                String dateSection = getSections()[getSectionForPosition(position)].toString();

                list_header_date.setText(dateSection);
                list_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
                list_header_total.setText(String.valueOf(getMemoCount()));
            }


            return headerView;
        } else {
            return null;
        }
    }


    /* Section */
    private void setupSections() {
        // Outside sectioned mode the section arrays keep whatever they held before. For example,
        // five rows in months A, A, B, B, B give sections [A, B], starts [0, 2], row map [0, 0, 1,
        // 1, 1] and counts [2, 3].
        if (sortBy != 2 && !listMonthly) {
            List<String> sectionList = new ArrayList<>();
            List<Integer> sectionPositionList = new ArrayList<>();
            sectionForPositions = new int[items.size()];

            int position = 0;
            String date_prev = null;

            for (Memo memo : items) {
                // for pinned header
                String[] date = getDateString(memo).split("-");
                String section = DateUtils.format(date[0], date[1]);

                // A new section starts only when the label changes from the previous row, so
                // months that come back after a gap form separate sections with the same label.
                if (date_prev == null || !date_prev.equals(section)) {
                    sectionList.add(section);
                    sectionPositionList.add(position);
                }

                // Each row maps to the index of the section it falls in, which is the last section
                // added so far.
                sectionForPositions[position] = sectionList.size() - 1;
                position++;
                date_prev = section;
            }

            sections = new String[sectionList.size()];
            positionForSections = new Integer[sectionPositionList.size()];
            sections = sectionList.toArray(sections);
            positionForSections = sectionPositionList.toArray(positionForSections);

            // set section item size
            sectionItemCount = new ArrayList<>();
            // Each count is the gap to the next section's start, and for the last section it is
            // the total row count minus its start.
            for (int i = 0; i < sectionPositionList.size(); i++) {
                if (i < sectionPositionList.size() - 1) {
                    int gap = sectionPositionList.get(i + 1) - sectionPositionList.get(i);
                    sectionItemCount.add(gap);
                } else {
                    int last = position - sectionPositionList.get(i);
                    sectionItemCount.add(last);
                }
            }
        }
    }


    private boolean isSectionHeaderView(int pos) {
        boolean isHeaderView = false;

        // Linear scan of the section starts; it needs setupSections to have filled
        // positionForSections, and any position with no match, such as one past the end, returns
        // false.
        for (Integer sectionPosition : positionForSections) {
            if (sectionPosition == pos) {
                isHeaderView = true;
                break;
            }
        }

        return isHeaderView;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // The section index must be in range, or the array access throws.
        return positionForSections[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Any failed lookup, such as an out-of-range position or an array that was never built,
        // falls back to section 0.
        try {
            return sectionForPositions[position];
        } catch (Exception e) {
            return 0;
        }
    }
}
