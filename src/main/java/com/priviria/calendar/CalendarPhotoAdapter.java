/*
 * Shows a row of image thumbnails loaded by Glide from a list of paths, drawing a final "audio"
 * entry as a sound icon instead of an image. A tap passes its position and the list without that
 * trailing marker to DecoDiaryActivity's fullscreen viewer, so the context must be that activity.
 */
package com.priviria.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.sqlite.table.Memo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarPhotoAdapter extends RecyclerView.Adapter<CalendarPhotoAdapter.PhotoHolder> {

    private Context context;
    private RequestManager glide;

    private ArrayList<String> items;
    private int colorId;

    public CalendarPhotoAdapter(Context context, RequestManager glide, ArrayList<String> items, int colorId) {
        this.context = context;
        this.glide = glide;

        this.items = items;
        this.colorId = colorId;
    }

    public class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView photo;

        private PhotoHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.list_photo);

            itemView.setOnClickListener(v -> {
                int position = getAbsoluteAdapterPosition();
                // the trailing "audio" entry is a marker, not a photo
                if(position == getItemCount() - 1 && items.get(position).equals("audio")) return;

                ArrayList<String> temp = new ArrayList<>();
                // Without the marker the same list object is passed on, not a copy; with it, a new
                // list of every entry but the last is built, so image positions still match.
                if(items.get(getItemCount() - 1).equals("audio")) {
                    for(int i = 0; i < getItemCount() - 1; i++)
                        temp.add(items.get(i));
                } else {
                    temp = items;
                }

                ((DecoDiaryActivity) context).fullscreenPhotoView(position, temp);
            });
        }
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_photo, null);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position) {
        String path = items.get(position);

        // The marker counts only in the last slot; an "audio" string anywhere else is loaded as a
        // path.
        if(position == getItemCount() - 1 && path.equals("audio")) {
            glide.load(R.drawable.iv_sound).apply(new RequestOptions().centerCrop())
                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                    .into(holder.photo);
        } else {
            // centerCrop scales the image to fill the ImageView and crops the overflow; each load
            // fades in with photo_fade_in.
            glide.load(path).apply(new RequestOptions().centerCrop())
                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                    .into(holder.photo);
        }
    }

    @Override
    public int getItemCount() {return items.size();}

    public String getItem(int position) {return items.get(position);}

    /**
     * setItems only swaps the reference; swapData also redraws every row.
     */
    public void swapData(ArrayList<String> items) {
        setItems(items);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public List<String> getItems() {return items;}

    public void remove(Memo item) {items.remove(item);}

    /**
     * Removes every <img ...> tag, matching case-insensitively and lazily up to the first '>':
     * "a<IMG src=x>b" gives "ab", and null or empty gives "".
     */
    private String getReplaceHtml(String html) {
        if(TextUtils.isEmpty(html)) return "";

        Pattern imgPattern = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = imgPattern.matcher(html);
        return matcher.replaceAll("");
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }
}
