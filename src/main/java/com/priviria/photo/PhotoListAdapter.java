/*
 * Turns a list of memos into rows for a pinned-header list. setInfosData keeps only the memos
 * whose HTML yields photos and records each one's date as the first word of its edited time.
 * setupSections then groups neighbouring rows by year and month into titles and two lookup arrays.
 * Each row binds a nested three-column grid over that memo's photos; a cell loads the local file,
 * or downloads it first when it is missing. The constructor, swapData and reverseData all rebuild
 * the sections from infos before rows are shown. A single inflated header view serves every
 * pinned-header request.
 */
package com.priviria.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.priviria.decodiary.R;
import com.priviria.lib.timeline.RoundTimelineView;
import com.priviria.list.PinnedHeaderListView;
import com.priviria.sqlite.table.Memo;
import com.priviria.sync.GoogleDriveUtils;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The photo list, made like VideoListAdapter: one row per memo with photos, a grid of three
 * thumbnails a line, the day on the first memo of a day and month sections for the pinned header.
 */
public class PhotoListAdapter extends RecyclerView.Adapter
        implements SectionIndexer, PinnedHeaderListView.PinnedHeaderInterface {
    private Context context;
    private RequestManager glide;

    /**
     * One entry per memo with photos, in the order of the memo list or after a reversal; row
     * positions index into this list.
     */
    private ArrayList<PhotoInfo> infos = new ArrayList<>();
    /**
     * sections holds the month titles, positionForSections the first row of each title, and
     * sectionForPositions the section index of each row. setupSections rebuilds all three
     * together.
     */
    private String[] sections = null;
    private Integer[] positionForSections = null;
    private int[] sectionForPositions = null;
    private RelativeLayout header;
    private TextView header_date;
    private int dimen_7, dimen_12, dimen_16, dimen_21;
    /**
     * In monthly mode no row shows its in-row month header.
     */
    private boolean isMonthly;
    /**
     * Side of each square thumbnail in pixels. On a 1080-pixel-wide screen where the two dp
     * margins come to 234 pixels, it is (1080 - 234) / 3 = 282.
     */
    private int size;

    public PhotoListAdapter(Context context, RequestManager glide, ArrayList<Memo> memos, boolean isMonthly) {
        this.context = context;
        this.glide = glide;
        this.isMonthly = isMonthly;
        this.dimen_7 = context.getResources().getDimensionPixelSize(R.dimen.dimen_7s);
        this.dimen_12 = context.getResources().getDimensionPixelSize(R.dimen.dimen_12s);
        this.dimen_16 = context.getResources().getDimensionPixelSize(R.dimen.dimen_16);
        this.dimen_21 = context.getResources().getDimensionPixelSize(R.dimen.dimen_21);
        // Row ids are memo ids, so they follow the memo across swaps and reversals.
        setHasStableIds(true);
        setInfosData(memos);
        // Three square cells in the width left beside the timeline.
        size = (int) (((float) context.getResources().getDisplayMetrics().widthPixels - Utils.dp2px(62.0F) - Utils.dp2px(16.0F)) / 3.0F);
        // Sections come after infos is filled, since they are derived from it.
        setupSections();
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    @Override
    public long getItemId(int position) {
        return infos.get(position).memo.getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_item, null);
        return new PhotoListHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoListHolder photoListHolder = (PhotoListHolder) holder;
        PhotoInfo info = infos.get(position);

        // A new grid manager and child adapter are set on every bind, so a recycled row never
        // keeps the previous memo's photos.
        photoListHolder.recycler.setLayoutManager(new GridLayoutManager(context, 3));
        photoListHolder.recycler.setAdapter(new PhotoAdapter(info));

        // Only a row whose date differs from the row above shows the day and the larger timeline
        // marker. For dates ending -05, -05, -06, the first row shows 05, the second none, and the
        // third 06, taken as the third hyphen-separated part.
        boolean isFirstDay = position == 0 || !info.date.equals(infos.get(position - 1).date);

        if (isFirstDay) {
            photoListHolder.day.setVisibility(View.VISIBLE);
            photoListHolder.day.setText(info.date.split("-")[2]);
            photoListHolder.timeline.setIndicatorSizeMargin(dimen_12, dimen_16);
        } else {
            photoListHolder.day.setVisibility(View.GONE);
            photoListHolder.day.setText("");
            photoListHolder.timeline.setIndicatorSizeMargin(dimen_7, dimen_21);
        }

        photoListHolder.timeline.setIndicatorInternalColor(Utils.getDayColor(context, info.date));

        // The in-row header appears on the first row of each month section, the same rows that
        // getPinnedHeaderState looks ahead to.
        if (isMonthly || !isSectionHeaderView(position)) {
            photoListHolder.header.setVisibility(View.GONE);
        } else {
            photoListHolder.header_date.setText(getSections()[getSectionForPosition(position)].toString());
            photoListHolder.header.setVisibility(View.VISIBLE);
        }
    }

    private void setInfosData(ArrayList<Memo> memos) {
        for (Memo memo : memos) {
            ArrayList<String> photos = HtmlUtils.getPhotoMimeFromHtml(memo.getHtml());
            if (!photos.isEmpty()) {
                PhotoInfo info = new PhotoInfo();
                // The date is the text before the first whitespace of the edited value.
                // setupSections and onBindViewHolder need it to split on hyphens into at least
                // three parts.
                info.date = memo.getEdited().split("\\s+")[0];
                info.photos = photos;
                info.memo = memo;
                infos.add(info);
            }
        }
    }

    public void swapData(ArrayList<Memo> memos, boolean isMonthly) {
        this.isMonthly = isMonthly;
        infos = new ArrayList<>();
        setInfosData(memos);
        notifyDataSectionChanged();
    }

    public void reverseData() {
        // Reversing keeps each row's content but changes which rows start a day or month, so the
        // sections are rebuilt.
        Collections.reverse(infos);
        notifyDataSectionChanged();
    }

    private void notifyDataSectionChanged() {
        setupSections();
        notifyDataSetChanged();
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Returns 2 when the next row starts a section and 0 otherwise; PinnedHeaderListView
        // interprets the values.
        if (isSectionHeaderView(position + 1)) {
            return 2;
        }
        return 0;
    }

    @Override
    public View getPinnedHeaderView(int position) {
        // The header is inflated once from the row layout and reused for every position; only its
        // date text changes.
        if (header == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.photo_list_item, null);
            header = view.findViewById(R.id.list_header);
            header_date = view.findViewById(R.id.list_header_date);
        }

        // With no rows there are no sections to index, so the previous text is kept.
        if (!infos.isEmpty()) {
            header_date.setText(getSections()[getSectionForPosition(position)].toString());
        }

        return header;
    }

    private void setupSections() {
        List<String> sectionList = new ArrayList<>();
        List<Integer> positionList = new ArrayList<>();

        // Sized to infos before the loop writes one entry per row.
        sectionForPositions = new int[infos.size()];

        String now = null;
        int pos = 0;
        for (PhotoInfo info : infos) {
            String[] dates = info.date.split("-");
            String next = DateUtils.format(dates[0], dates[1]);

            // Only neighbouring rows are compared: rows of months A, A, B, A give the sections A,
            // B, A, starting at rows 0, 2 and 3.
            if (now == null || !now.equals(next)) {
                sectionList.add(next);
                positionList.add(pos);
            }
            // Each row points at the most recently added section, which is the one it belongs to.
            sectionForPositions[pos] = sectionList.size() - 1;

            pos++;
            now = next;
        }

        sections = sectionList.toArray(new String[0]);
        positionForSections = positionList.toArray(new Integer[0]);
    }

    private boolean isSectionHeaderView(int position) {
        // A linear scan over the section starts, run on every row bind and every pinned-header
        // state query.
        for (int n : positionForSections) {
            if (n == position)
                return true;
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        return positionForSections[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // A position outside the array falls back to section 0 instead of throwing.
        try {
            return sectionForPositions[position];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Per-row data from setInfosData; photos holds the HTML-derived entries that
     * HtmlUtils.getImageName turns into file names.
     */
    public class PhotoInfo {
        public String date;
        public Memo memo;
        public ArrayList<String> photos;
    }

    class PhotoListHolder extends RecyclerView.ViewHolder {
        TextView day;
        TextView header_date;
        RelativeLayout header;
        RecyclerView recycler;
        RoundTimelineView timeline;

        PhotoListHolder(View view) {
            super(view);
            header = view.findViewById(R.id.list_header);
            header_date = view.findViewById(R.id.list_header_date);
            timeline = view.findViewById(R.id.list_timeline);
            day = view.findViewById(R.id.list_day);
            recycler = view.findViewById(R.id.list_photo);
        }
    }

    /**
     * Child adapter for one row's grid; it copies the row's fields when it is built.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        private ArrayList<String> photos;
        private String date;
        private Memo memo;

        PhotoAdapter(PhotoInfo info) {
            photos = info.photos;
            date = info.date;
            memo = info.memo;
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_image, null);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            // Each entry maps to a file of that name under PathUtils.DIRECTORY_PHOTO.
            String photo_name = HtmlUtils.getImageName(photos.get(position));
            String photo_path = PathUtils.DIRECTORY_PHOTO + photo_name;

            // The cell is emptied first, so a recycled view does not show an old photo while a
            // download runs.
            Utils.emptyImageView(holder.image);
            // A photo not on this device is downloaded from Google Drive first.
            if (PathUtils.fileExists(photo_path)) {
                Utils.setImageGlide(glide, holder.image, photo_path, R.drawable.rectangle_grey);
            } else {
                new GoogleDriveUtils.GDriveDownload(context, photo_name) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The download can finish after the activity is gone, in which case
                        // nothing is drawn.
                        if (!Utils.isValidActivity(con)) return;

                        // After a successful download Glide loads the same local path; a failed
                        // download leaves the grey placeholder.
                        if (result) {
                            Utils.setImageGlide(glide, holder.image, photo_path, R.drawable.rectangle_grey);
                        } else {
                            holder.image.setImageResource(R.drawable.rectangle_grey);
                        }
                    }
                }.execute();
            }

            // The context must be a PhotoListActivity for this cast. The tap passes the photo's
            // index within its own grid, the formatted date, and the row's photo list and memo.
            holder.image.setOnClickListener(view -> ((PhotoListActivity) context).photoListItemClick(
                    holder.getAbsoluteAdapterPosition(), DateUtils.format2(date), photos, memo));
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            private PhotoViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.list_photo);
                // Every cell is size by size pixels, using the square side computed in the
                // constructor.
                image.setLayoutParams(new FrameLayout.LayoutParams(size, size));
                Utils.lightingColorFilter(image);
            }
        }
    }
}
