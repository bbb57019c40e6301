/*
 * Binds diary memos into calendar list rows. onBindViewHolder reads each Memo's date, background,
 * HTML-derived media, note text, folder and selection state, and only the first row also shows a
 * header with the date, the days from today and a holiday or weekday label. Display options come
 * in through the constructor or setItems and are read at bind time, so changing them needs a
 * notify call, as swapData makes. Row selection lives in a SparseBooleanArray keyed by adapter
 * position. The selection and batch-change methods post string payloads ("bgColor", "folder",
 * "selection", "unSelection"), which the payload overload applies without a full rebind.
 */
package com.priviria.calendar;

import android.content.Context;
import android.content.res.Resources;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.priviria.decodiary.R;
import com.priviria.lib.flipview.FlipView;
import com.priviria.lib.timeline.RoundTimelineView;
import com.priviria.list.ListPhotoAdapter;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.priviria.utils.DateUtils.format9;
import static com.priviria.utils.PathUtils.DIRECTORY_FONT;
import static com.priviria.utils.Utils.COLOR_00C;
import static com.priviria.utils.Utils.PATTERN_00C;
import static com.priviria.utils.Utils.convert12hour;
import static com.priviria.utils.Utils.db;
import static com.priviria.utils.Utils.doubleString;
import static com.priviria.utils.Utils.holidaysDate;
import static com.priviria.utils.Utils.holidaysName;
import static com.priviria.utils.Utils.koholidaysDate;
import static com.priviria.utils.Utils.koholidaysName;
import static com.priviria.utils.Utils.language;
import static com.priviria.utils.Utils.pref;
import static com.priviria.utils.Utils.resizeNote;

public class CalendarListAdapter extends RecyclerView.Adapter<CalendarListAdapter.MemoViewHolder> {

    private Context context;
    private RequestManager glide;

    /**
     * Backing list held by reference, not copied; remove and selectedItemRemoved change it in
     * place.
     */
    private ArrayList<Memo> items;

    private boolean isSelection;
    /**
     * Holds only true entries keyed by adapter position, so size() is the selected count; keys are
     * positions, not memo ids, so they only hold while the list order stays unchanged.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    /**
     * 1 makes rows use the created date with brown styling; any other value uses the edited date
     * with indigo styling.
     */
    private int sortBy;

    private int listLines;
    private boolean listTimestamp;
    private boolean listBg;
    private boolean listRich;
    private boolean listFont;
    private boolean listChecklist;
    private boolean listDiaryTime;

    /**
     * Pixel sizes read once in the constructor and handed to every row's timeline through
     * setIndicatorSizeMargin.
     */
    private int dimen_7;
    private int dimen_19;

    public CalendarListAdapter(Context context, RequestManager glide, ArrayList<Memo> items, int sortBy,
                               int listLines, boolean listTimestamp, boolean listBg, boolean listRich,
                               boolean listFont, boolean listChecklist, boolean listDiaryTime) {
        this.context = context;
        this.glide = glide;

        this.items = items;

        this.sortBy = sortBy;

        this.listLines = listLines;
        this.listTimestamp = listTimestamp;
        this.listBg = listBg;
        this.listRich = listRich;
        this.listFont = listFont;
        this.listChecklist = listChecklist;
        this.listDiaryTime = listDiaryTime;

        // Stable ids come from getItemId, which returns the memo id, so every memo in items needs
        // a distinct id.
        setHasStableIds(true);

        Resources res = context.getResources();
        dimen_7 = res.getDimensionPixelSize(R.dimen.dimen_7s);
        dimen_19 = res.getDimensionPixelSize(R.dimen.dimen_19);
    }

    public class MemoViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout headerView;
        TextView header_date, header_diff, header_holiday;

        LinearLayout parent;
        TextView note, time;

        RoundTimelineView timeline;
        FlipView flipView;

        RecyclerView recycler;
        ImageView favorite;
        TextView folder_name;

        private MemoViewHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.list_header);
            header_date = itemView.findViewById(R.id.list_header_date);
            header_diff = itemView.findViewById(R.id.list_header_diff);
            header_holiday = itemView.findViewById(R.id.list_header_holiday);

            parent = itemView.findViewById(R.id.list_parent);
            note = itemView.findViewById(R.id.list_note);
            time = itemView.findViewById(R.id.list_time);

            timeline = itemView.findViewById(R.id.list_timeline);
            flipView = itemView.findViewById(R.id.list_flipView);

            recycler = itemView.findViewById(R.id.list_photo_recycler);
            favorite = itemView.findViewById(R.id.list_favorite);
            folder_name = itemView.findViewById(R.id.list_folder_name);

            // The click hands the whole list and the clicked position to the activity, so the
            // context must be a CalendarActivity. A tap while the position is unknown is dropped.
            itemView.setOnClickListener(v -> {
                if (getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION) ((CalendarActivity) context)
                        .CalendarListItemClick(items, getAbsoluteAdapterPosition());
            });

            // Returning true consumes the long press, so it does nothing and no click follows it.
            itemView.setOnLongClickListener(v -> true);
        }
    }

    @Override
    public MemoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.calendar_list_item, null);
        return new MemoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemoViewHolder holder, int position) {
        Memo memo = items.get(position);

        // The stored date must hold a date and a time separated by whitespace; mDate gets the date
        // part, which the header methods parse as yyyy-MM-dd, and mTime gets the time part.
        String date = getDateString(memo);
        String mDate = getDateSplit(date, 0);
        String mTime = getDateSplit(date, 1);

        // Only position 0 carries the header, so it shows the first memo's date; setting
        // visibility in both branches resets recycled views.
        if(position == 0) {
            holder.header_date.setText(DateUtils.format2(date, ".", true, false, false));
            holder.header_diff.setText(getCalendarListDiffInDays(mDate));
            holder.header_holiday.setText(getWeekHoliday(mDate));
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }

        // background is stored as "color―pattern"
        String[] bgArr = memo.getBgColor().split("\\\u2015");
        // Both parts are required: a value without the separator has no index 1.
        String bgColor = bgArr[0];
        String bgPattern = bgArr[1];

        // Resolves the color name to a resource id at run time; getIdentifier returns 0 when no
        // such resource exists.
        int colorId = context.getResources().getIdentifier(bgColor, "color", context.getPackageName());
        if(listBg) {
            // Either default value means a plain color fill; otherwise the pattern drawable is
            // tinted with the color.
            if(bgColor.equals(COLOR_00C) || bgPattern.equals(PATTERN_00C)) {
                holder.parent.setBackgroundResource(colorId);
            } else {
                int patternId = context.getResources().getIdentifier(bgPattern,
                        "drawable", context.getPackageName());

                Drawable drawable = ContextCompat.getDrawable(context, patternId);
                if(drawable != null) {
                    // mutate() gives this row its own drawable state, so the tint doesn't carry
                    // over to other rows using the same pattern; SRC_IN keeps the pattern's shape
                    // and fills it with the color.
                    drawable.mutate().setColorFilter(new PorterDuffColorFilter(
                            ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN));
                    holder.parent.setBackground(drawable);
                }
            }
        } else {
            // Clears any background left from an earlier bind of this recycled view.
            holder.parent.setBackgroundResource(0);
        }

        // A new horizontal layout manager and a new ListPhotoAdapter are made on every bind, and
        // nested scrolling is turned off for the inner strip.
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.recycler.setLayoutManager(manager);
        holder.recycler.setHasFixedSize(true);
        holder.recycler.setNestedScrollingEnabled(false);

        ArrayList<String> photoList = HtmlUtils.getMediaMimeFromHtml(memo.getHtml());
        // An audio attachment adds a trailing "audio" marker after the media entries.
        if(HtmlUtils.isAudioPathFromHtml(memo.getHtml())) photoList.add("audio");

        if(!photoList.isEmpty()) {
            ListPhotoAdapter adapter = new ListPhotoAdapter(context, glide, photoList, 1);
            holder.recycler.setAdapter(adapter);
            holder.recycler.setVisibility(View.VISIBLE);
        } else {
            holder.recycler.setVisibility(View.GONE);
        }

        holder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, resizeNote(0));
        // With listFont off, the default typeface is used even when the memo names a font.
        holder.note.setTypeface(listFont ? noteTypeface(memo) : Typeface.DEFAULT);
        holder.note.setMaxLines(listLines);
        holder.note.setText(noteSpannableText(memo));

        holder.favorite.setVisibility(memo.getFavorite() == 1 ? View.VISIBLE : View.GONE);

        // The folder is queried from the database on every bind; Color.parseColor throws
        // IllegalArgumentException for a color string it doesn't recognise.
        Folder folder = db.getMemoFolder(memo.getId());
        holder.folder_name.setTypeface(listFont ? noteTypeface(memo) : Typeface.DEFAULT);
        holder.folder_name.setTextColor(Color.parseColor(folder.getColor()));
        holder.folder_name.setText(folder.getName());

        // getTime picks the 24-hour string or its 12-hour conversion from preferences.
        holder.time.setText(getTime(mTime));
        holder.time.setVisibility(listDiaryTime ? View.VISIBLE : View.GONE);

        // Brown when sorted by created date, indigo otherwise, in step with getDateString.
        holder.time.setBackgroundResource(getDateBackgroundResId());

        int folderColor = Color.parseColor(folder.getColor());
        holder.timeline.setIndicatorSizeMargin(dimen_7, dimen_19);
        holder.timeline.setIndicatorInternalColor(folderColor);

        // Rows read their checked state from selectedItemIds by position; outside selection mode
        // the flip view is hidden and the row unselected, so recycled views keep no stale check.
        if(isSelection) {
            holder.flipView.setVisibility(View.VISIBLE);

            if(getSelectedIds().get(position)) {
                holder.flipView.flipSilently(true);
                holder.itemView.setSelected(true);
            } else {
                holder.flipView.flipSilently(false);
                holder.itemView.setSelected(false);
            }
        } else {
            holder.flipView.setVisibility(View.GONE);
            holder.itemView.setSelected(false);
        }
    }

    @Override
    public void onBindViewHolder(MemoViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind; otherwise each string payload updates one
        // part of the row, and unknown payloads are ignored.
        if(payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object obj: payloads) {
                if (obj instanceof String) {
                    String action = (String) obj;

                    // Same background steps as the full bind but without the listBg check;
                    // selectedBgColorChanged posts this payload only when listBg is on.
                    if (TextUtils.equals(action, "bgColor")) {
                        String[] bgArr = items.get(position).getBgColor().split("\\\u2015");
                        String bgColor = bgArr[0];
                        String bgPattern = bgArr[1];

                        int colorId = context.getResources().getIdentifier(bgColor, "color",
                                context.getPackageName());

                        if (bgColor.equals(COLOR_00C) || bgPattern.equals(PATTERN_00C)) {
                            holder.parent.setBackgroundResource(colorId);
                        } else {
                            int patternId = context.getResources().getIdentifier(bgPattern,
                                    "drawable", context.getPackageName());

                            Drawable drawable = ContextCompat.getDrawable(context, patternId);
                            if (drawable != null) {
                                drawable.mutate().setColorFilter(new PorterDuffColorFilter(
                                        ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN));
                                holder.parent.setBackground(drawable);
                            }
                        }
                    } else if (TextUtils.equals(action, "folder")) {
                        // Re-reads the memo's folder from the database and refreshes the label's
                        // name and color.
                        Memo memo = items.get(position);

                        Folder folder = db.getMemoFolder(memo.getId());

                        holder.folder_name.setText(folder.getName());
                        holder.folder_name.setTextColor(Color.parseColor(folder.getColor()));
                    } else if (TextUtils.equals(action, "selection")) {
                        // Shows the flip view and sets its state from selectedItemIds, as the full
                        // bind does in selection mode.
                        holder.flipView.setVisibility(View.VISIBLE);

                        if (getSelectedIds().get(position)) {
                            holder.flipView.flipSilently(true);
                            holder.itemView.setSelected(true);
                        } else {
                            holder.flipView.flipSilently(false);
                            holder.itemView.setSelected(false);
                        }
                    } else if (TextUtils.equals(action, "unSelection")) {
                        holder.flipView.setVisibility(View.GONE);
                        holder.itemView.setSelected(false);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {return items.size();}

    public Memo getItem(int position) {return items.get(position);}

    /**
     * The memo id serves as the RecyclerView's stable id.
     */
    @Override
    public long getItemId(int position) {return getItem(position).getId();}

    /**
     * Replaces the list and options, then redraws every row; setItems alone changes nothing on
     * screen until the caller posts a notification.
     */
    public void swapData(ArrayList<Memo> data, int sortBy, int listLines, boolean listTimestamp,
                         boolean listBg, boolean listRich, boolean listFont, boolean listChecklist,
                         boolean listDiaryTime) {
        setItems(data, sortBy, listLines, listTimestamp, listBg, listRich, listFont, listChecklist, listDiaryTime);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Memo> data, int sortBy, int listLines, boolean listTimestamp,
                         boolean listBg, boolean listRich, boolean listFont, boolean listChecklist,
                         boolean listDiaryTime) {
        // Takes the list by reference; selection keys are not cleared and still refer to the old
        // positions.
        this.items = data;

        this.sortBy = sortBy;

        this.listLines = listLines;
        this.listTimestamp = listTimestamp;
        this.listBg = listBg;
        this.listRich = listRich;
        this.listFont = listFont;
        this.listChecklist = listChecklist;
        this.listDiaryTime = listDiaryTime;
    }

    public List<Memo> getItems() {return items;}

    /**
     * Removes from the list without notifying the RecyclerView, so the caller must post the
     * matching change.
     */
    public void remove(Memo item) {items.remove(item);}

    /**
     * True only for a non-null string with at least one non-whitespace character; "  " gives
     * false.
     */
    private boolean checkString(String arg) {return arg != null && arg.trim().length() != 0;}

    /**
     * Only sets the flag; rows pick it up on their next full bind.
     */
    public void setSelection(boolean isSelection) {this.isSelection = isSelection;}
    public boolean isSelection() {return isSelection;}

    /**
     * Drops every check and fully rebinds all rows, since no payload is passed; isSelection is
     * kept.
     */
    public void initSelection() {
        selectedItemIds = new SparseBooleanArray();
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Resets mode and checks without notifying; unSelectedItemChanged posts its redraw first.
     */
    public void defaultSelection() {
        isSelection = false;
        selectedItemIds = new SparseBooleanArray();
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so an unchecked row toggles to true.
     */
    public void toggleSelection(int position) {
        boolean selected = !selectedItemIds.get(position);
        selectView(position, selected);
    }

    public void selectView(int position, boolean value) {
        // False entries are deleted, not stored, so getSelectedCount equals the number of checked
        // rows.
        if (value) selectedItemIds.put(position, value);
        else selectedItemIds.delete(position);
        notifyItemChanged(position);
    }

    /**
     * true marks positions 0 to size-1 (5 items give keys 0 to 4 and a count of 5); false leaves
     * the array empty. Either way every row fully rebinds.
     */
    public void allSelection(boolean value) {
        selectedItemIds = new SparseBooleanArray();
        if(value) {
            for (int i = 0; i < items.size(); i++)
                selectedItemIds.put(i, value);
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    public int getSelectedCount() {return selectedItemIds.size();}
    public SparseBooleanArray getSelectedIds() {return selectedItemIds;}

    /**
     * Rows have their background cleared when listBg is off, so no redraw is posted then.
     */
    public void selectedBgColorChanged() {
        if(listBg) {
            for(int i = getSelectedIds().size() - 1; i >= 0; i--)
                notifyItemChanged(getSelectedIds().keyAt(i), "bgColor");
        }
    }

    /**
     * Posts a "folder" payload for each checked position, so only its folder label is refreshed.
     */
    public void selectedFolderChanged() {
        for(int i = getSelectedIds().size() - 1; i >= 0; i--)
            notifyItemChanged(getSelectedIds().keyAt(i), "folder");
    }

    /**
     * SparseBooleanArray keeps keys ascending, so walking from the last key removes the highest
     * positions first. Each removal then leaves the lower positions still waiting unchanged. When
     * the first row goes, the row moving up to 0 is rebound so it takes the date header.
     */
    public void selectedItemRemoved() {
        for(int i = getSelectedIds().size() - 1; i >= 0; i--) {
            int index = getSelectedIds().keyAt(i);
            items.remove(index);
            notifyItemRemoved(index);
        }
        // selectedItemIds is not cleared in this method, so get(0) still tells whether the old
        // first row was among those removed.
        if(getSelectedIds().get(0) && !items.isEmpty()) notifyItemChanged(0);
    }

    /**
     * The mode is set before posting, so rows that get a full bind instead of the payload path
     * also show their flip views.
     */
    public void selectedItemChanged() {
        isSelection = true;
        notifyItemRangeChanged(0, getItemCount(), "selection");
    }

    /**
     * The payload is posted before defaultSelection resets state; the "unSelection" branch reads
     * no selection state, so the reset doesn't change what it draws.
     */
    public void unSelectedItemChanged() {
        notifyItemRangeChanged(0, getItemCount(), "unSelection");
        defaultSelection();
    }

    /**
     * An empty note shows HtmlUtils' media text; otherwise listTimestamp takes precedence over
     * listRich, and the plain note is used only when both are off.
     */
    private SpannableStringBuilder noteSpannableText(Memo memo) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String content = memo.getNote();
        if(!TextUtils.isEmpty(content)) {
            if(listTimestamp) {
                builder.append(HtmlUtils.getTimeSpanFromHtml(context, memo.getHtml(),
                        listChecklist, listRich, true));
            } else {
                if(listRich) {
                    builder.append(HtmlUtils.getSpanFromHtml(context, memo.getHtml(), listChecklist));
                } else {
                    // For Korean, ordinary spaces become no-break spaces (U+00A0), so the TextView
                    // doesn't break lines at them.
                    builder.append(language.equals("ko") ? content.replace(" ", "\u00A0") : content);
                }
            }
        } else {
            builder.append(HtmlUtils.emptyMediaText(context, memo.getHtml()));
        }

        return builder;
    }

    /**
     * Falls back to the default typeface when the memo has no font name or the file is absent
     * under DIRECTORY_FONT; a matching file is loaded from disk on each call.
     */
    private Typeface noteTypeface(Memo memo) {
        Typeface type = Typeface.DEFAULT;

        String font = memo.getFont();
        if(!TextUtils.isEmpty(font) && new File(DIRECTORY_FONT + font).exists()) {
            type = Typeface.createFromFile(DIRECTORY_FONT + font);
        }

        return type;
    }

    /**
     * Returns the stored string as is; an empty value makes getDateSplit return "" for both parts.
     */
    private String getDateString(Memo item) {
        return sortBy == 1 ? item.getCreated() : item.getEdited();
    }

    /**
     * Brown text for sortBy 1, indigo otherwise, matching getDateBackgroundResId.
     */
    private int getDateColor() {
        return sortBy == 1 ? ContextCompat.getColor(context, R.color.text_brown)
                : ContextCompat.getColor(context, R.color.text_indigo);
    }

    private int getDateBackgroundResId() {
        return sortBy == 1 ? R.drawable.rounded_time_brown : R.drawable.rounded_time_indigo;
    }

    /**
     * Splits on runs of whitespace: a yyyy-MM-dd HH:mm value gives the date part for index 0 and
     * the time part for any other index; null or empty gives "".
     */
    private String getDateSplit(String date, int index) {
        return !TextUtils.isEmpty(date) ? index == 0 ? date.split("\\s+")[0] : date.split("\\s+")[1] : "";
    }

    private String getCalendarListDiffInDays(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();

        String days = "";
        try {
            Date targetDate = sdf.parse(date);
            // Formatting and reparsing today drops the time of day, so both dates sit at midnight
            // before subtracting.
            Date today = sdf.parse(sdf.format(calendar.getTime()));
            // Positive means the target lies in the past, negative in the future.
            long calculate = today.getTime() - targetDate.getTime();
            // Rounding keeps whole days when a clock change makes the span an hour short or long.
            // A target two days back gives 172,800,000 / 86,400,000 = 2, which is shown with
            // time_08. An unparseable date leaves "".
            int diffInDays = (int) Math.round(calculate / (24 * 60 * 60 * 1000.0));

            if(diffInDays > 1 ) {
                days = String.format(Locale.US, context.getString(R.string.time_08), diffInDays);
            } else if(diffInDays == 1) {
                days = context.getString(R.string.time_10);
            } else if(diffInDays == 0) {
                days = context.getString(R.string.time_11);
            } else if(diffInDays == -1) {
                days = context.getString(R.string.time_12);
            } else if(diffInDays < -1) {
                // A target three days ahead gives -3, so time_09 receives 3.
                days = String.format(Locale.US, context.getString(R.string.time_09), -diffInDays);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return days;
    }

    private String getWeekHoliday(String date) {
        // format9's result is the starting label; the holiday lists can replace it only when the
        // cal_holiday preference is on.
        String holiday = format9(date);

        if(pref.getBoolean("cal_holiday", false)) {
            // Korean dates and names are parallel lists; the first matching date sets the label.
            if(!koholidaysDate.isEmpty()) {
                for (int i = 0; i < koholidaysDate.size(); i++) {
                    if (date.equals(koholidaysDate.get(i))){
                        holiday = koholidaysName.get(i);
                        break;
                    }
                }
            }

            // The general list is consulted only while the label is still empty, so a Korean match
            // or a non-empty format9 result stands.
            if(!holidaysDate.isEmpty() && TextUtils.isEmpty(holiday)) {
                for (int i = 0; i < holidaysDate.size(); i++) {
                    if (date.equals(holidaysDate.get(i))) {
                        holiday = holidaysName.get(i);
                        break;
                    }
                }
            }
        }

        return holiday;
    }

    private String getTime(String time) {
        // The preference defaults to false, so times are converted to 12-hour form unless 24-hour
        // display is chosen.
        return pref.getBoolean("note_timestamp_24", false) ? time : convert12hour(time);
    }

    /**
     * Parses as yyyy-MM-dd HH:mm and compares with now; any exception, such as a value that fails
     * to parse, returns true.
     */
    private boolean isAfterReminder(String reminder) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            Date today = new Date();
            Date date = sdf.parse(reminder);
            return date.after(today);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds: 3,723,000 ms gives 1, 2 and 3, each
     * passed through doubleString and joined with colons; hours don't wrap, so a full day gives
     * 24.
     */
    private String formatMilliScecond(long ms) {
        int hour = (int) (ms / (60 * 60 * 1000));
        int min = (int) (ms % (60 * 60 * 1000) / (60 * 1000));
        int sec = (int) ((ms % (60 * 60 * 1000)) % (60 * 1000) / 1000);

        return doubleString(hour) + ":" + doubleString(min) + ":" + doubleString(sec);
    }

    /**
     * Prepares a MediaPlayer synchronously to read the duration in milliseconds; any failure gives
     * 0, and the player is reset and released whenever it was created.
     */
    private long getAudioDuration(String path) {
        MediaPlayer player = null;
        long duration;

        try {
            player = new MediaPlayer();
            player.setDataSource(context, Uri.parse(path));
            player.prepare();
            duration = player.getDuration();
        } catch (Exception e) {
            duration = 0;
        } finally {
            if(player != null) {
                player.reset();
                player.release();
            }
        }

        return duration;
    }

}
