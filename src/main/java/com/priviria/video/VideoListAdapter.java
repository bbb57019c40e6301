/*
 * Builds a vertical list of memos that contain videos, grouped by month, with each row holding a
 * two-column grid of video thumbnails and their durations. The constructor and swapData turn memos
 * into VideoInfo rows, and setupSections then rebuilds three parallel section tables from those
 * rows. Row binding, pinned headers and SectionIndexer lookups all read those tables, so they must
 * be rebuilt whenever the row list changes or its order does. Each bound row gets its own nested
 * VideoAdapter, which loads a thumbnail from a local photo, a local video frame or a Drive
 * download, and fills in durations on a background task.
 */
package com.priviria.video;

import android.content.Context;
import android.util.SparseArray;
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

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.lib.jzvd.JZUtils;
import com.priviria.lib.mediapicker.utils.MediaUtils;
import com.priviria.lib.timeline.RoundTimelineView;
import com.priviria.list.PinnedHeaderListView;
import com.priviria.sqlite.table.Memo;
import com.priviria.sync.GoogleDriveUtils;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter
        implements SectionIndexer, PinnedHeaderListView.PinnedHeaderInterface {
    private Context context;
    private RequestManager glide;

    /**
     * One entry per memo that has at least one video, in the order the memos were given.
     */
    private ArrayList<VideoInfo> infos = new ArrayList<>();
    /**
     * Month labels in list order; positionForSections holds the first row index of each label and
     * sectionForPositions maps each row back to its label index, so all three are rebuilt together
     * in setupSections.
     */
    private String[] sections = null;
    private Integer[] positionForSections = null;
    private int[] sectionForPositions = null;
    private RelativeLayout header;
    private TextView header_date;
    private int dimen_7, dimen_12, dimen_16, dimen_21;
    private boolean isMonthly;
    /**
     * Thumbnail width in pixels shared by every inner grid cell; the height is derived from it as
     * a 16:9 ratio.
     */
    private int size;

    public VideoListAdapter(Context context, RequestManager glide, ArrayList<Memo> memos, boolean isMonthly) {
        this.context = context;
        this.glide = glide;
        this.isMonthly = isMonthly;
        this.dimen_7 = context.getResources().getDimensionPixelSize(R.dimen.dimen_7s);
        this.dimen_12 = context.getResources().getDimensionPixelSize(R.dimen.dimen_12s);
        this.dimen_16 = context.getResources().getDimensionPixelSize(R.dimen.dimen_16);
        this.dimen_21 = context.getResources().getDimensionPixelSize(R.dimen.dimen_21);
        // Stable ids come from the memo id, so they stay unique only while no memo appears twice
        // in the input list.
        setHasStableIds(true);
        setInfosData(memos);
        // Half of the screen width left after 62dp and 16dp are taken off; for example, a 1080px
        // screen at density 3 gives (1080 - 186 - 48) / 2 = 423px.
        size = (int) (((float) context.getResources().getDisplayMetrics().widthPixels - Utils.dp2px(62.0F) - Utils.dp2px(16.0F)) / 2.0F);
        // Must run after setInfosData, because the section tables are sized from infos.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, null);
        return new VideoListHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoListHolder videoListHolder = (VideoListHolder) holder;
        VideoInfo info = infos.get(position);

        // A fresh grid and inner adapter are made on every bind, so the inner duration cache lasts
        // only until this row is bound again.
        videoListHolder.recycler.setLayoutManager(new GridLayoutManager(context, 2));
        videoListHolder.recycler.setAdapter(new VideoAdapter(info));

        // A row shows its day label only when its date differs from the row above; the first row
        // always does.
        boolean isFirstDay = position == 0;
        if (position > 0) {
            VideoInfo beforeInfo = infos.get(position - 1);
            isFirstDay = !info.date.equals(beforeInfo.date);
        }

        if (isFirstDay) {
            videoListHolder.day.setVisibility(View.VISIBLE);
            // Takes the third dash-separated field of the stored date as the day text, so the date
            // must have at least three fields.
            String[] dates = info.date.split("-");
            videoListHolder.day.setText(dates[2]);
            // Day-start rows get the larger indicator size and margin pair, and follow-on rows get
            // the smaller one.
            videoListHolder.timeline.setIndicatorSizeMargin(dimen_12, dimen_16);

        } else {
            videoListHolder.day.setVisibility(View.GONE);
            videoListHolder.day.setText("");
            videoListHolder.timeline.setIndicatorSizeMargin(dimen_7, dimen_21);
        }

        int color = Utils.getDayColor(context, info.date);
        videoListHolder.timeline.setIndicatorInternalColor(color);

        // In monthly mode the in-row month header is always hidden; otherwise it shows only on the
        // first row of each section.
        if (isMonthly || !isSectionHeaderView(position)) {
            videoListHolder.header.setVisibility(View.GONE);
        } else {
            videoListHolder.header_date.setText(getSections()[getSectionForPosition(position)].toString());
            videoListHolder.header.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Keeps only memos whose HTML yields a non-empty video list; an empty memo list leaves infos
     * empty.
     */
    private void setInfosData(ArrayList<Memo> memos) {
        ArrayList<String> videos;

        for (Memo memo: memos) {
            videos = HtmlUtils.getVideoMimeTypeFromHtml(memo.getHtml());
            if (!videos.isEmpty()) {
                VideoInfo info = new VideoInfo();
                // The row date is the first whitespace-separated token of the edited timestamp,
                // which drops any time part.
                info.date = memo.getEdited().split("\\s+")[0];
                info.videos = videos;
                info.memo = memo;
                infos.add(info);
            }
        }
    }

    /**
     * Replaces the list rather than clearing it, then rebuilds sections before notifying the view.
     */
    public void swapData(ArrayList<Memo> memos, boolean isMonthly) {
        this.isMonthly = isMonthly;
        infos = new ArrayList<>();
        setInfosData(memos);
        notifyDataSectionChanged();
    }

    public void reverseData() {
        // Reversing changes which row starts each month, so the section tables must be rebuilt,
        // not just refreshed.
        Collections.reverse(infos);
        notifyDataSectionChanged();
    }

    private void notifyDataSectionChanged() {
        setupSections();
        notifyDataSetChanged();
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // PUSHED_UP when the next item starts a new section, otherwise VISIBLE
        if (isSectionHeaderView(position + 1)) {
            return PINNED_HEADER_PUSHED_UP;
        }

        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public View getPinnedHeaderView(int position) {
        // The pinned header is inflated once, from the photo list item layout, and then reused for
        // every call.
        if (header == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.photo_list_item, null);
            header = view.findViewById(R.id.list_header);
            header_date = view.findViewById(R.id.list_header_date);
        }

        // With no rows the sections array is empty, so the label is left as it was.
        if (!infos.isEmpty()) {
            header_date.setText(getSections()[getSectionForPosition(position)].toString());
        }

        return header;
    }

    /**
     * For rows in months A, A, B this yields sections [A, B], positionForSections [0, 2] and
     * sectionForPositions [0, 0, 1].
     */
    private void setupSections() {
        List<String> sectionList = new ArrayList<>();
        List<Integer> positionList = new ArrayList<>();

        sectionForPositions = new int[infos.size()];

        String now = null;
        String next;
        int pos = 0;
        for (VideoInfo info : infos) {
            String[] dates = info.date.split("-");
            next = DateUtils.format(dates[0], dates[1]);

            // A new section opens whenever the formatted year-month differs from the previous
            // row's, so a month that shows up again after a gap gets a second section.
            if (now == null || !now.equals(next)) {
                sectionList.add(next);
                positionList.add(pos);
            }

            sectionForPositions[pos] = sectionList.size() - 1;

            pos++;
            now = next;
        }

        sections = new String [sectionList.size ()];
        positionForSections = new Integer [positionList.size ()];

        sections = sectionList.toArray (sections);
        positionForSections = positionList.toArray (positionForSections);
    }

    /**
     * Linear scan of the section start indices; any index out of range simply returns false.
     */
    private boolean isSectionHeaderView(int position) {
        for (int n : positionForSections) {
            if (n == position)
                return true;
        }
        return false;
    }

    @Override
    public Object[] getSections () {
        return sections;
    }

    @Override
    public int getPositionForSection (int section) {
        return positionForSections[section];
    }

    @Override
    public int getSectionForPosition (int position) {
        // Any out-of-range position, including one on an empty list, falls back to section 0.
        try {
            return sectionForPositions[position];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Row model pairing a memo with its date text and the video entries found in its HTML.
     */
    public class VideoInfo {
        public String date;
        public Memo memo;
        public ArrayList<String> videos;
    }

    class VideoListHolder extends RecyclerView.ViewHolder {
        TextView day;
        TextView header_date;
        RelativeLayout header;
        RecyclerView recycler;
        RoundTimelineView timeline;

        VideoListHolder(View view) {
            super (view);
            header = view.findViewById(R.id.list_header);
            header_date = view.findViewById(R.id.list_header_date);
            timeline = view.findViewById(R.id.list_timeline);
            day = view.findViewById(R.id.list_day);
            recycler = view.findViewById(R.id.list_video);
        }
    }

    /**
     * Nested adapter for a single row's videos; it captures that row's list, date and memo when it
     * is created.
     */
    private class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
        private ArrayList<String> videos;
        private String date;
        private Memo memo;
        private SparseArray videoTimeArray;

        VideoAdapter(VideoInfo info) {
            videos = info.videos;
            date = info.date;
            memo = info.memo;

            // Each inner adapter keeps its own duration cache, keyed by position within its own
            // list, so one row's durations never show in another.
            videoTimeArray = new SparseArray();
        }

        @Override public int getItemCount() {
            return videos.size();
        }

        @Override
        public VideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_image, null);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VideoAdapter.VideoViewHolder holder, int position) {
            // Drops the first five characters of the stored entry to get the file name, and the
            // photo name swaps its .mp4 ending for .jpg.
            String video = videos.get(position).substring(5);
            String video_path = PathUtils.DIRECTORY_VIDEO + video;
            String photo_name = video.replace(".mp4", ".jpg");
            String photo_path = PathUtils.DIRECTORY_PHOTO + photo_name;

            // The image is cleared first so a recycled cell never shows the previous video's
            // thumbnail while a new one loads.
            Utils.emptyImageView(holder.image);
            // Lookup order is a local photo, then a frame from the local video, then a Drive
            // download of the photo.
            if (PathUtils.fileExists(photo_path)) {
                setVideoImageGlide(holder.image, photo_path);

            } else if (PathUtils.fileExists(video_path)) {
                // thumbnail taken from the frame at 15 seconds (microseconds)
                glide.asBitmap()
                        .load(video_path)
                        .apply(new RequestOptions()
                                .frame(15000000L)
                                .centerCrop()
                                .error(R.drawable.ic_empty_video))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(holder.image);

            } else {
                new GoogleDriveUtils.GDriveDownload(context, photo_name) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The download can finish after the screen is gone, so the views are
                        // touched only while the activity is still valid.
                        if (!Utils.isValidActivity(con)) return;

                        if (result) {
                            setVideoImageGlide(holder.image, photo_path);
                        } else {
                            holder.image.setImageResource(R.drawable.ic_empty_video);
                        }
                    }
                }.execute();
            }

            // This position is saved so a late DurationTask, and the click handler, can tell which
            // item the holder now shows.
            holder.position = holder.getAbsoluteAdapterPosition();
            // Cached durations are shown straight away; otherwise a background task works one out
            // and fills the cache.
            if (videoTimeArray.get(position) != null) {
                holder.time.setText((String) videoTimeArray.get(position));
            } else {
                new DurationTask(holder, position, videos.get(position)).execute();
            }

            holder.image.setOnClickListener(view -> {
                ((VideoListActivity)context).videoListItemClick(holder.position, DateUtils.format2(date), videos, memo);
            });
        }

        class VideoViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView time;
            int position;

            private VideoViewHolder(View view) {
                super (view);
                image = view.findViewById(R.id.list_video);
                time = view.findViewById(R.id.list_video_time);

                // The image is size wide and size * 9 / 16 high, so 423px gives 237px after
                // integer division.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size *9/16);
                image.setLayoutParams(params);
                Utils.lightingColorFilter(image);
            }
        }

        private class DurationTask extends AsyncTaskExecutorService<Object, Void, String> {
            VideoViewHolder holder;
            String path;
            int position;

            private DurationTask(VideoViewHolder holder, int position, String name) {
                this.holder = holder;
                this.position = position;
                // The path is built the same way as in onBindViewHolder, from the entry with its
                // first five characters dropped.
                path = PathUtils.DIRECTORY_VIDEO + name.substring(5);
            }

            @Override
            protected String doInBackground(Object o) {
                // A missing file is reported as a duration of 0 rather than skipped.
                int duration = (int) (new File(path).exists() ? MediaUtils.getDuration(context, path) : 0L);
                return JZUtils.stringForTime(duration);
            }

            @Override
            protected void onPostExecute(String s) {
                // The result is dropped if the holder has since been rebound to another position,
                // so a slow task cannot write a wrong duration.
                if (s != null && holder.position == position) {
                    holder.time.setText(s);
                    videoTimeArray.put(position, s);
                }
            }
        }
    }

    /**
     * Photos are loaded with memory and disk caching off, so each load reads the file again.
     */
    private void setVideoImageGlide(ImageView image, String path) {
        glide.load(path)
                .apply(new RequestOptions()
                    .centerCrop()
                    .error(R.drawable.ic_empty_video))
                .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(image);
    }

}
