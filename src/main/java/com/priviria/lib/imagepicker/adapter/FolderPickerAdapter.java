/*
 * Feeds a RecyclerView with one cell per image folder, showing the first image as the cover, the
 * folder name and its image count. Circular number badges mark the selected images that belong to
 * each folder. setData copies the folders into the adapter's own list, and reverseData flips that
 * list; both refresh every cell. setSelectedImages only swaps the list reference, so badges change
 * at the next bind. Tapping a cell passes its Folder to the OnFolderClickListener.
 */
package com.priviria.lib.imagepicker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.lib.imagepicker.listener.OnFolderClickListener;
import com.priviria.lib.imagepicker.model.Folder;
import com.priviria.lib.imagepicker.model.Image;
import com.priviria.lib.imagepicker.ui.common.BaseRecyclerViewAdapter;
import com.priviria.lib.imagepicker.ui.imagepicker.ImageLoader;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderPickerAdapter extends BaseRecyclerViewAdapter<FolderPickerAdapter.FolderViewHolder> {

  private List<Folder> folders = new ArrayList<>();
  private List<Image> selectedImages = new ArrayList<>();
  private Context context;
  /**
   * Cover width in pixels, half the screen width; the holder makes the cover height three quarters
   * of this.
   */
  private int size;

  private int mCircle;
  private int mRight;
  private int mCircleMargin;
  /**
   * Room available for the first row of badges: half the screen width minus 1.5 dp.
   */
  private int contentWidth;

  private OnFolderClickListener itemClickListener;

  public FolderPickerAdapter(Context context, ImageLoader imageLoader, OnFolderClickListener itemClickListener) {
    super(context, imageLoader);
    this.context = context;
    this.itemClickListener = itemClickListener;
    size = context.getResources().getDisplayMetrics().widthPixels / 2;

    this.mCircle = context.getResources().getDimensionPixelSize(R.dimen.dimen_26);
    this.mRight = context.getResources().getDimensionPixelSize(R.dimen.dimen_4);
    this.mCircleMargin = context.getResources().getDimensionPixelSize(R.dimen.dimen_8);

    this.contentWidth = context.getResources().getDisplayMetrics().widthPixels / 2 - Utils.dp2px(1.5f);
  }

  @Override
  public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = getInflater().inflate(R.layout.gallery_album_item, parent, false);
    FolderViewHolder holder = new FolderViewHolder(view);

    return holder;
  }

  @Override
  public void onBindViewHolder(FolderViewHolder holder, int position) {
    Folder album = folders.get(position);
    // Requires every folder to hold at least one image; an empty folder makes get(0) throw.
    getImageLoader().loadImage(album.getImages().get(0).getPath(), holder.image);
    holder.name.setText(album.getFolderName());
    int count = album.getImages().size();
    holder.count.setText(""+count);

    // Holders are recycled, so badges from an earlier bind are removed before new ones are added.
    holder.selected.removeAllViews();
    holder.selected2.removeAllViews();
    int myStart = mCircleMargin;

    // Number badges for selected images of this folder; overflow goes to the second row
    for (int i = 0; i < selectedImages.size(); i++) {
      // An image gets a badge when its folder name equals this folder's name; folders with a null
      // or empty name never get badges.
      if (!TextUtils.isEmpty(album.getFolderName()) && album.getFolderName().equals(selectedImages.get(i).getFolderName())) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mCircle, mCircle);
        TextView tagPhoto = new TextView(context);
        params.setMargins(0, 0, mRight, 0);
        tagPhoto.setLayoutParams(params);
        tagPhoto.setGravity(Gravity.CENTER);
        tagPhoto.setBackgroundResource(R.drawable.circle_primary);
        // The number is the image's position in the whole selection, so one folder can show gaps
        // such as 2 and 5.
        tagPhoto.setText(String.valueOf(i + 1));
        tagPhoto.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        tagPhoto.setTextColor(ContextCompat.getColor(context, R.color.white_black));
        tagPhoto.setIncludeFontPadding(false);

          // Only badges added to the first row advance myStart, so once the row is full every
          // later badge goes to the second row. Example with mCircle 52, mRight 8, mCircleMargin
          // 16 and contentWidth 500: badge n needs 52 + 16 + 60n + 16 < 500, so badges 0 to 6 fill
          // the first row and the eighth moves down.
          if (contentWidth > (mCircle + myStart + mCircleMargin)) {
            holder.selected.addView(tagPhoto);
            myStart += (mCircle + mRight);
          } else {
            holder.selected2.addView(tagPhoto);
          }

      }
    }

    holder.itemView.setOnClickListener(v -> itemClickListener.onFolderClick(album));
  }

  public void setData(List<Folder> folders) {
    // A null argument keeps the current folders but still refreshes the list.
    if (folders != null){
      this.folders.clear();
      this.folders.addAll(folders);
    }
    notifyDataSetChanged();
  }

  public void reverseData() {
    if (folders != null){
      Collections.reverse(this.folders);
    }
    notifyDataSetChanged();
  }

  public void setSelectedImages(List<Image> selectedImages) {
    // No refresh happens here, so the caller must trigger one for new badges to appear.
    this.selectedImages = selectedImages;
  }

  public List<Folder> getFolders() {
    // Returns the adapter's internal list, so changing it changes what the adapter shows.
    return folders;
  }

  @Override
  public int getItemCount() {
    return folders.size();
  }

  /**
   * An inner class, so it can read the outer adapter's size when fixing the cover dimensions.
   */
  public class FolderViewHolder extends RecyclerView.ViewHolder {

    private ImageView image;
    private View mask;
    private TextView name;
    private TextView count;
    private LinearLayout selected;
    private LinearLayout selected2;

    public FolderViewHolder(View itemView) {
      super(itemView);
      image = itemView.findViewById(R.id.album_image);
      mask = itemView.findViewById(R.id.album_mask);
      name = itemView.findViewById(R.id.album_name);
      count = itemView.findViewById(R.id.album_count);
      selected = itemView.findViewById(R.id.album_seleted);
      selected2 = itemView.findViewById(R.id.album_seleted2);

      image.getLayoutParams().width = size;
      image.getLayoutParams().height = size * 3 / 4;

      Utils.photoMaskVisibility(mask);
    }
  }
}
