/*
 * Builds the rows of a list of memos that contain recordings, keeping only memos whose html yields
 * at least one audio name from HtmlUtils. Each bind compares a memo's edited date with the row
 * above to decide whether the day number and the month header show. It then replaces the row's
 * players with one AudioPlayback per recording name. Every player also goes into the playbacks
 * list, which pauseAllAudio and removeAllAudio walk, so binding keeps that list in step with the
 * rows. Recordings missing from the audio folder are downloaded in the background and handed to
 * their player when the download succeeds.
 */
package com.priviria.audio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.lib.audiorecorder.AudioPlayback;
import com.priviria.lib.timeline.RoundTimelineView;
import com.priviria.sqlite.table.Memo;
import com.priviria.sync.GoogleDriveUtils;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One row per memo with recordings, in the video list's timeline style: the day on the first memo
 * of a day, a month header on the first memo of a month (none in monthly mode) and a player for
 * each recording. A tap on the row goes to AudioListActivity.audioListItemClick.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioListHolder> {
    private Context context;
    private ArrayList<Memo> items = new ArrayList<>();
    private boolean isMonthly;
    /**
     * Pixel sizes are read once here, so binding does not look them up per row: the
     * dimen_12/dimen_16 pair sizes and spaces the indicator on a day's first memo, and
     * dimen_7/dimen_21 does so on the others.
     */
    private int dimen_7, dimen_12, dimen_16, dimen_21;
    /**
     * Every player made for a row, so that all of them can be paused or released at once.
     */
    private ArrayList<AudioPlayback> playbacks = new ArrayList<>();

    public AudioListAdapter(Context context, ArrayList<Memo> memos, boolean isMonthly) {
        this.context = context;
        this.isMonthly = isMonthly;
        this.dimen_7 = context.getResources().getDimensionPixelSize(R.dimen.dimen_7s);
        this.dimen_12 = context.getResources().getDimensionPixelSize(R.dimen.dimen_12s);
        this.dimen_16 = context.getResources().getDimensionPixelSize(R.dimen.dimen_16);
        this.dimen_21 = context.getResources().getDimensionPixelSize(R.dimen.dimen_21);
        setItems(memos);
    }

    // Memos whose html only names 〔rec〕 in text get no row.
    private void setItems(ArrayList<Memo> memos) {
        // A fresh list each time, so swapData replaces the old rows instead of adding to them.
        items = new ArrayList<>();
        for (Memo memo : memos) {
            if (!HtmlUtils.getAudioNameFromHtml(memo.getHtml()).isEmpty())
                items.add(memo);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AudioListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item, null);
        return new AudioListHolder(view);
    }

    @Override
    public void onBindViewHolder(AudioListHolder holder, int position) {
        Memo memo = items.get(position);
        // edited is split on whitespace, so "yyyy-MM-dd HH:mm:ss" gives the date part, and dates
        // then holds year, month and day.
        String date = memo.getEdited().split("\\s+")[0];
        String[] dates = date.split("-");

        // The day number shows only when this memo's date differs from the row above, so one day
        // shows it once only if its memos arrive next to each other.
        boolean isFirstDay = position == 0 || !date.equals(items.get(position - 1).getEdited().split("\\s+")[0]);
        if (isFirstDay) {
            holder.day.setVisibility(View.VISIBLE);
            holder.day.setText(dates[2]);
            holder.timeline.setIndicatorSizeMargin(dimen_12, dimen_16);
        } else {
            holder.day.setVisibility(View.GONE);
            holder.timeline.setIndicatorSizeMargin(dimen_7, dimen_21);
        }
        // Every row gets the day's colour, whether it is the first of its day or not.
        holder.timeline.setIndicatorInternalColor(Utils.getDayColor(context, date));

        // The previous memo's edited string is tested for this memo's "yyyy-MM" prefix, so a
        // header shows only where the month changes.
        boolean isFirstMonth = position == 0 || !items.get(position - 1).getEdited().startsWith(dates[0] + "-" + dates[1]);
        // Monthly mode hides every header; otherwise only the first row of a month shows one.
        if (isMonthly || !isFirstMonth) {
            holder.header.setVisibility(View.GONE);
        } else {
            holder.header_date.setText(DateUtils.format(dates[0], dates[1]));
            holder.header.setVisibility(View.VISIBLE);
        }

        // A recycled row releases its old players before it gets the players of this memo.
        for (int i = 0; i < holder.audios.getChildCount(); i++) {
            AudioPlayback old = (AudioPlayback) holder.audios.getChildAt(i);
            old.releaseAudio();
            playbacks.remove(old);
        }
        // Views are removed only after the loop, so getChildAt keeps valid indices while the
        // players are released.
        holder.audios.removeAllViews();

        for (String name : HtmlUtils.getAudioNameFromHtml(memo.getHtml())) {
            AudioPlayback playback = new AudioPlayback(context);
            // The cast needs the adapter's context to be an Activity.
            playback.initAudioPlayback((Activity) context, name, 0);
            holder.audios.addView(playback, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            playbacks.add(playback);

            // A recording not on this device is fetched from Google Drive, as the editor does.
            if (!PathUtils.fileExists(PathUtils.DIRECTORY_AUDIO + name)) {
                // On success the player is told through onUpdateDownload; a failed download leaves
                // the player as it was.
                new GoogleDriveUtils.GDriveDownload(context, name) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The callback can arrive after the screen has gone, so it returns when
                        // the activity is no longer valid.
                        if (!Utils.isValidActivity(con)) return;
                        // The player is updated only if it still holds the same recording name.
                        if (result && name.equals(playback.getAudioName()))
                            playback.onUpdateDownload(1000);
                    }
                }.execute();
            }
        }
    }

    public void swapData(ArrayList<Memo> memos, boolean isMonthly) {
        this.isMonthly = isMonthly;
        // Releases the current players before the rows are rebuilt and rebound.
        removeAllAudio();
        setItems(memos);
        notifyDataSetChanged();
    }

    public void reverseData() {
        // Only the order changes; the day and month checks still compare each row with the new row
        // above, so day numbers and headers appear on the first row of each group in the new
        // order.
        Collections.reverse(items);
        notifyDataSetChanged();
    }

    public void pauseAllAudio() {
        // Pauses without releasing, so the players can resume.
        for (AudioPlayback playback : playbacks) {
            playback.pauseAudio();
        }
    }

    public void removeAllAudio() {
        // Releases every player in playbacks.
        for (AudioPlayback playback : playbacks) {
            playback.releaseAudio();
        }
    }

    class AudioListHolder extends RecyclerView.ViewHolder {
        RelativeLayout header;
        TextView header_date;
        RoundTimelineView timeline;
        TextView day;
        LinearLayout audios;

        AudioListHolder(View view) {
            super(view);
            header = view.findViewById(R.id.list_header);
            header_date = view.findViewById(R.id.list_header_date);
            timeline = view.findViewById(R.id.list_timeline);
            day = view.findViewById(R.id.list_day);
            audios = view.findViewById(R.id.list_audio);

            // The context must be an AudioListActivity, or this cast throws.
            view.setOnClickListener(v ->
                    ((AudioListActivity) context).audioListItemClick(items.get(getAbsoluteAdapterPosition())));
        }
    }
}
