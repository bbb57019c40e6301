package com.priviria.photo;

import com.bumptech.glide.Glide;
import com.priviria.decodiary.R;
import com.priviria.sqlite.table.Memo;

import java.util.ArrayList;

/** The photos of the memos: a tap opens them full screen, or the memo when the jump button is on. */
public class PhotoListActivity extends MediaListActivity<PhotoListAdapter> {

    public PhotoListActivity() {
        super("〔img〕", "photoList", R.string.deco_011);
    }

    @Override
    protected PhotoListAdapter newAdapter() {
        return new PhotoListAdapter(this, Glide.with(this), memoArray, isMonthly);
    }

    @Override
    protected void swapData() {
        listAdapter.swapData(memoArray, isMonthly);
    }

    @Override
    protected void reverseData() {
        listAdapter.reverseData();
    }

    public void photoListItemClick(int position, String date, ArrayList<String> photos, Memo memo) {
        listItemClick(position, date, photos, memo);
    }
}
