/*
 * Shows a grid of thumbnails for a list of string entries and opens a fullscreen viewer when one
 * is tapped. Entries starting with the image marker load from the photo directory, or are first
 * downloaded through GoogleDriveUtils.GDriveDownload when the file is missing. Entries with the
 * video marker use a saved .jpg thumbnail. Without that thumbnail, a frame is taken from the local
 * video and saved as the thumbnail; if the video is missing too, the thumbnail is downloaded. An
 * "audio" entry in the last position shows a sound icon. A "darkPhoto" payload re-applies the
 * colour filter without a full rebind.
 */
package com.priviria.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priviria.calendar.CalendarActivity;
import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.lib.bitmap.BitmapUtils;
import com.priviria.sqlite.table.Memo;
import com.priviria.sync.GoogleDriveUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListPhotoAdapter extends RecyclerView.Adapter<ListPhotoAdapter.PhotoHolder> {

    private Context context;
    private RequestManager glide;
    /**
     * Held by reference, not copied, so the caller's list and this adapter share the same entries.
     */
    private ArrayList<String> items;

    /**
     * Picks the host activity on click: 0 means the context is a DecoDiaryActivity, and any other
     * value means a CalendarActivity.
     */
    private int mode;

    public ListPhotoAdapter(Context context, RequestManager glide, ArrayList<String> items, int mode) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_photo, null);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(final PhotoHolder holder, int position) {
        final String item = items.get(position);

        // "audio" is only recognised in the last position; an "audio" entry anywhere else matches
        // no branch and draws nothing.
        if (position == getItemCount() -1 && item.equals("audio")) {
            Utils.setImageGlide(glide, holder.photo, R.drawable.iv_sound, R.drawable.rectangle_grey);

        } else if (item.startsWith("\u3014img\u3015")) {
            String imageName = HtmlUtils.getImageName(item);
            final String photoPath = PathUtils.DIRECTORY_PHOTO + imageName;

            Utils.emptyImageView(holder.photo);
            if (PathUtils.fileExists(photoPath)) {
                Utils.setImageGlide(glide, holder.photo, photoPath, R.drawable.rectangle_grey);

            } else {
                // 다운로드
                new GoogleDriveUtils.GDriveDownload(context, imageName) {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        // A failed download draws nothing, so the view keeps what it had before
                        // the download started.
                        if (success) {
                            // The download finishes asynchronously, so the view is only touched if
                            // the activity is still valid and the holder still shows this item.
                            if (Utils.isValidActivity(con) && holder.getAbsoluteAdapterPosition() == position) {
                                Utils.setImageGlide(glide, holder.photo, photoPath, R.drawable.rectangle_grey);
                            }
                        }
                    }
                }.execute();
            }
            // Holders are recycled, so each media branch sets the play overlay's visibility
            // explicitly rather than relying on a previous bind.
            holder.ivPlay.setVisibility(View.GONE);

        } else if (item.startsWith("\u3014vid\u3015")) {
            // The marker is five characters, so "〔vid〕clip.mp4" gives "clip.mp4", and the
            // thumbnail name becomes "clip.jpg".
            final String imageName = item.substring(5).replace(".mp4", ".jpg");
            final String imagePath = PathUtils.DIRECTORY_PHOTO + imageName;

            holder.photo.setImageResource(R.drawable.ic_empty_video_list);
            Utils.emptyImageView(holder.photo);

            if (PathUtils.fileExists(imagePath)) { //썸네일이 있을 때
                Utils.setImageGlide(glide, holder.photo, imagePath, R.drawable.ic_empty_video_list);

            } else {
                String videoName = item.substring(5);
                final String videoPath = PathUtils.DIRECTORY_VIDEO + videoName;

                if (PathUtils.fileExists(videoPath)) { // 비디오 파일이 있을 때
                    // Glide's frame() takes microseconds, so the thumbnail is the frame 15 seconds
                    // into the video, center-cropped. A CustomTarget is used instead of the
                    // ImageView so the bitmap can also be written to disk.
                    glide.asBitmap().load(videoPath)
                            .apply(new RequestOptions()
                                    .frame(15000000)
                                    .centerCrop()
                                    .error(R.drawable.ic_empty_video_list))
                            .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                            .into(new CustomTarget<Bitmap>() {
                                // Left empty, so clearing the request does not reset the image
                                // view.
                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                    // A holder rebound to another item meanwhile keeps its image.
                                    if (holder.getAbsoluteAdapterPosition() == position) holder.photo.setImageBitmap(resource);
                                    // The frame is saved under the thumbnail path, so later binds
                                    // of this entry take the faster saved-thumbnail branch. The
                                    // save happens even when the holder has moved on to another
                                    // item.
                                    BitmapUtils.saveBitmap(resource, imagePath);
                                }
                            });

                } else { // 다운로드
                    // Downloads the .jpg thumbnail name, not the video itself.
                    new GoogleDriveUtils.GDriveDownload(context, imageName) {
                        @Override
                        protected void onPostExecute(Boolean success) {
                            // Unlike the photo branch, a failed download here falls back to the
                            // empty-video icon.
                            if (Utils.isValidActivity(con) && holder.getAbsoluteAdapterPosition() == position) {
                                if (success) {
                                    Utils.setImageGlide(glide, holder.photo, imagePath, R.drawable.ic_empty_video_list);
                                } else {
                                    holder.photo.setImageResource(R.drawable.ic_empty_video_list);
                                }
                            }
                        }
                    }.execute();
                }
            }
            holder.ivPlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(final PhotoHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full bind; a non-empty list only applies the listed
        // partial updates.
        if(payloads.isEmpty()) { //리스트 갱신: holder, payloads
            onBindViewHolder(holder, position);
        } else {
            for (Object obj : payloads) {
                if (obj instanceof String) {
                    String tag = (String) obj;
                    // Payloads other than the "darkPhoto" string are ignored and leave the holder
                    // as it is.
                    if (TextUtils.equals("darkPhoto", tag)) {
                        Utils.lightingColorFilter(holder.photo); // 사진 색 흐리게
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public String getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the list reference and redraws everything; no item-level change notifications are
     * sent.
     */
    public void swapData(ArrayList<String> items) {
        setItems(items);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    /**
     * Returns the live list, so changes made through it bypass any adapter notification.
     */
    public List<String> getItems() { return items; }

    public void remove(Memo memo) {
        items.remove(memo);
    }

    /**
     * Non-static so the click handler reads the adapter's current items and mode at click time.
     */
    public class PhotoHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView photo;
        ImageView ivPlay;

        private PhotoHolder(View v){
            super(v);
            cardView = v.findViewById(R.id.list_cardView);
            photo = v.findViewById(R.id.list_photo);
            ivPlay = v.findViewById(R.id.list_video_play);

            // Every tile gets the same fixed 88 by 66 card size.
            Utils.setListCardViewSize(cardView, 88, 66);
            Utils.lightingColorFilter(photo); //사진 색 흐리게

            v.setOnClickListener(v1 -> {
                int position = getAbsoluteAdapterPosition();
                // NO_POSITION occurs while the holder is being removed or the list is mid-layout,
                // so such clicks are dropped.
                if (position == RecyclerView.NO_POSITION) return;
                String item = items.get(position);
                if(item.equals("audio")) return;

                // Only image and video entries go to the viewer, but the position passed is the
                // tapped entry's index in the full list.
                ArrayList<String> pathList = new ArrayList<>();
                for(int i = 0; i < getItemCount(); i++) {
                    String itm = items.get(i);
                    if(itm.startsWith("\u3014img\u3015") || itm.startsWith("\u3014vid\u3015")) {
                        pathList.add(itm);
                    }
                }
                // The context must be the activity that matches the mode, or the cast throws
                // ClassCastException.
                if (mode == 0) {
                    DecoDiaryActivity activity = (DecoDiaryActivity) context;
                    activity.fullscreenPhotoView(position, pathList);
                } else {
                    CalendarActivity activity = (CalendarActivity) context;
                    activity.fullscreenPhotoView(position, pathList);
                }
            });
        }
    }

    /**
     * Removes every <img …> tag case-insensitively and non-greedily, so "<IMG a><p>x</p><img b>"
     * becomes "<p>x</p>". Null or empty input gives "".
     */
    private String getReplaceHtml(String html) {
        if(TextUtils.isEmpty(html)) return "";
        Pattern ptn = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE);
        Matcher mtch = ptn.matcher(html);
        return mtch.replaceAll("");
    }
}
