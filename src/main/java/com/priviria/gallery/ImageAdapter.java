/*
 * Binds the image list it shares with ImageActivity into square grid cells loaded through Glide,
 * and marks selected cells with their pick number. A tap on a cell calls the activity's itemClick
 * with the adapter position. The activity then changes the selection and calls
 * notifyDataSetChanged, which rebinds the cells.
 */
package com.priviria.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter {
	
	private ArrayList<Image> arrayList;
	/**
	 * Cell side in pixels, applied to the image and its overlay in each holder constructor; it is
	 * 0 until setLayoutParams is called.
	 */
	private int size;
	
	private Context c;
	private RequestManager glide;
	
	@Override
	public long getItemId(int position) {
		// The MediaStore id is unique per image, which is what setHasStableIds requires.
		return arrayList.get(position).getId();
	}
	
	public ImageAdapter (Context c, RequestManager glide, ArrayList<Image> arrayList) {
		
		this.c = c;
		this.glide = glide;
		this.arrayList = arrayList;
	}
	
	@Override
	public int getItemCount () {
		
		return arrayList.size ();
	}
	
	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder holder, int i) {
		
		final ImageViewHolder h = (ImageViewHolder) holder;
		if (arrayList.get(i).isSelected) {
			
			h.number.setVisibility (View.VISIBLE);
			h.alpha.setVisibility (View.VISIBLE);
			
			// The number shown is the slot index plus one, e.g. a path in picImages[2] shows 3.
			for (int j=0; j<10; j++) {
				
				if (Utils.picImages[j].equals(arrayList.get(i).path)) {
					
					h.number.setText(String.valueOf(j+1));
				}
			}
		}
		else {
			
			h.number.setVisibility (View.GONE);
			h.alpha.setVisibility (View.GONE);
		}
		
		// centerCrop fills the square cell; a grey rectangle is shown if decoding fails.
		glide.load(arrayList.get(i).path)
			.apply(new RequestOptions().centerCrop().
				error(R.drawable.rectangle_grey))
			.transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
			.into(h.image);
	}
	
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder (@NonNull ViewGroup parent, int viewType) {
		
		@SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_image_item, null);
		return new ImageViewHolder(view);
	}
	
	public void releaseResources () {
		
		arrayList = null;
	}
	
	public void setLayoutParams (int size) {
		
		this.size = size;
	}
	
	class ImageViewHolder extends RecyclerView.ViewHolder {
		
		private ImageView image;
		private TextView number;
		private View alpha;
		
		public ImageViewHolder (View itemView) {
			super (itemView);
			
			image = itemView.findViewById(R.id.image_img);
			number = itemView.findViewById(R.id.image_number);
			alpha = itemView.findViewById(R.id.image_alpha);
			
			image.getLayoutParams().width = size;
			image.getLayoutParams().height = size;
			
			alpha.getLayoutParams().width = size;
			alpha.getLayoutParams().height = size;
			
			// c must be an ImageActivity, because the click is routed to its itemClick.
			itemView.setOnClickListener(v -> ((ImageActivity) c).itemClick(getAdapterPosition()));
		}
	}
}
