/*
 * Binds each album to a grid cell showing its name, image count, first image loaded through Glide,
 * and numbered badges for the picks tagged with that album's name. The badges come from the shared
 * Utils.picAlbums array at bind time, so notifyDataSetChanged after a selection change redraws
 * them. A cell tap is forwarded to AlbumActivity.itemClick, which requires the Context to be an
 * AlbumActivity.
 */
package com.priviria.gallery;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter {

	private Context c;
	/**
	 * The caller's list object, held by reference, so refilling it in place and notifying updates
	 * the grid.
	 */
	private ArrayList<Album> albums;
	private RequestManager glide;
	/**
	 * Cell image width in pixels, set through setLayoutParams. Holders read it when they are
	 * constructed, so a holder built before it is set gets width 0.
	 */
	private int size;
	/**
	 * Half the screen width minus 1.5 dp. This is the width budget for the first badge row.
	 */
	private int contentWidth;
	private int mCircle;
	private int mRight;
	private int mCircleMargin;

	public AlbumAdapter(Context c, RequestManager glide, ArrayList<Album> albums) {
		this.c = c;
		this.glide = glide;
		this.albums = albums;
		mCircle = c.getResources().getDimensionPixelSize(R.dimen.dimen_26);
		mRight = c.getResources().getDimensionPixelSize(R.dimen.dimen_4);
		mCircleMargin = c.getResources().getDimensionPixelSize(R.dimen.dimen_8);
		int paddingWidth = Utils.dp2px(1.5f);
		int screenWidth = c.getResources().getDisplayMetrics().widthPixels;
		// With a 1080 px wide screen and 1.5 dp equal to 4 px, this gives 540 - 4 = 536.
		contentWidth = (screenWidth / 2) - paddingWidth;
	}

	@Override
	public int getItemCount() {
		return albums.size();
	}

	class AlbumViewHolder extends RecyclerView.ViewHolder {

		private ImageView image;
		private TextView name;
		private TextView count;
		private LinearLayout selected;
		private LinearLayout selected2;

		public AlbumViewHolder(View v) {
			super(v);
			this.image = v.findViewById(R.id.album_image);
			this.name = v.findViewById(R.id.album_name);
			this.count = v.findViewById(R.id.album_count);
			this.selected = v.findViewById(R.id.album_seleted);
			this.selected2 = v.findViewById(R.id.album_seleted2);
			image.getLayoutParams().width = size;
			// The image keeps a 4:3 ratio. A size of 540 gives a height of 405.
			image.getLayoutParams().height = size * 3 / 4;
			// The position is read when the click happens, so it follows any moves since binding.
			v.setOnClickListener(view -> ((AlbumActivity) c).itemClick(albums.get(getAdapterPosition()).getAlbumName(), getAdapterPosition()));
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_album_item, null);
		return new AlbumViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		AlbumViewHolder avh = (AlbumViewHolder) holder;
		avh.name.setText(albums.get(position).getAlbumName());
		avh.count.setText(String.valueOf(albums.get(position).getImages().size()));
		// Holders are recycled, so badges from the album previously bound to this holder are
		// removed first.
		avh.selected.removeAllViews();
		avh.selected2.removeAllViews();
		// Selection badges fill the first row while they fit, then overflow into the second
		int useWidth = mCircleMargin;
		// Slot q holds pick number q + 1, so badges show the 1-based pick order. Only slots tagged
		// with this album's name get a badge.
		for(int q=0; q<10; q++) {
			if(Utils.picAlbums[q].equals(albums.get(position).getAlbumName())) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mCircle, mCircle);
				TextView t = new TextView(c);
				params.setMargins(0, 0, mRight, 0);
				t.setLayoutParams(params);
				t.setGravity(Gravity.CENTER);
				t.setBackgroundResource(R.drawable.circle_primary);
				t.setText(String.valueOf(q + 1));
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				t.setTextColor(ContextCompat.getColor(c, R.color.white));
				t.setIncludeFontPadding(false);
				// For example, with mCircle 26, mRight 4, mCircleMargin 8 and contentWidth 100:
				// the first badge needs 42 and fits (useWidth becomes 38), the second needs 72 and
				// fits (68), the third needs 102 and goes to the second row. The second row has no
				// width check.
				if(contentWidth > (mCircle + useWidth + mCircleMargin)) {
					avh.selected.addView(t);
					useWidth = useWidth + mCircle + mRight;
				} else {
					avh.selected2.addView(t);
				}
			}
		}
		// The first image in the album's list is used as its cover, which follows the loader's
		// date order. A load error shows the grey rectangle.
		glide.load(albums.get(position).getImages().get(0).getPath()).apply(new RequestOptions().centerCrop().error(R.drawable.rectangle_grey)).transition(GenericTransitionOptions.with(R.anim.photo_fade_in)).into(avh.image);
	}

	public void setLayoutParams(int size) {
		this.size = size;
	}

	public void releaseResources() {
		// Drops the list and context references. The adapter is not meant to be bound again after
		// this.
		albums = null;
		c = null;
	}

}
