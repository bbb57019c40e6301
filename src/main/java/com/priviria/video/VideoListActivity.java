package com.priviria.video;

import com.bumptech.glide.Glide;
import com.priviria.decodiary.R;
import com.priviria.photo.MediaListActivity;
import com.priviria.sqlite.table.Memo;

import java.util.ArrayList;

/** The videos of the memos: a tap plays them full screen, or opens the memo when the jump button is on. */
public class VideoListActivity extends MediaListActivity<VideoListAdapter> {

    public VideoListActivity() {
        super("〔vid〕", "videoList", R.string.title_20);
    }

    @Override
    protected VideoListAdapter newAdapter() {
        return new VideoListAdapter(this, Glide.with(this), memoArray, isMonthly);
    }

    @Override
    protected void swapData() {
        listAdapter.swapData(memoArray, isMonthly);
    }

    @Override
    protected void reverseData() {
        listAdapter.reverseData();
    }

    public void videoListItemClick(int position, String date, ArrayList<String> videos, Memo memo) {
        listItemClick(position, date, videos, memo);
    }
}
