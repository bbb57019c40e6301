/*
 * Builds the pager pages for PhotoFullScreenActivity from the tagged media list. An img-tagged
 * entry becomes a zoomable PhotoView loaded by Glide; a vid-tagged entry becomes a
 * JZVideoPlayerStandard with a thumbnail taken from the video, or from a same-named jpg in the
 * photo directory when the video file is absent. Taps on either kind of page call back into the
 * activity to toggle its top bar. Every created page is recorded in views by position, so
 * onDownloadUpdate can find the players whose video name matches and update their download text.
 */
package com.priviria.photo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.priviria.decodiary.R;
import com.priviria.lib.bitmap.BitmapUtils;
import com.priviria.lib.jzvd.JZVideoPlayerStandard;
import com.priviria.utils.PathUtils;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;

public class PhotoFullScreenAdapter extends PagerAdapter {

    private Activity activity;
    private RequestManager glide;
    private ArrayList<String> mediaArray;
    /**
     * Entries are added in instantiateItem and are not removed in destroyItem, so views holds
     * every page created so far.
     */
    SparseArray<View> views = new SparseArray<>();
    /**
     * Screen width in pixels, used as the target width of video thumbnails.
     */
    final int videoWidth;

    public PhotoFullScreenAdapter(Activity activity, RequestManager glide, ArrayList<String> mediaArray) {
        this.activity = activity;
        this.glide = glide;
        this.mediaArray = mediaArray;
        videoWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getCount() {
        return mediaArray.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = null;
        View.OnClickListener mOnClickListener;
        String file_path = mediaArray.get(position);

        // An entry with neither tag adds nothing to the container; null is then stored and
        // returned for that position.
        if (file_path.startsWith("\u3014img\u3015")) {

            final PhotoView photoView = new PhotoView(activity);

            itemView = photoView;

            photoView.setMaximumScale(8);

            mOnClickListener = v -> ((PhotoFullScreenActivity) activity).clickPhotoView();

            photoView.setOnClickListener(mOnClickListener);

            String filename = PathUtils.DIRECTORY_PHOTO + file_path.substring(5);

            // Skips both the memory cache and the disk cache, so each page decodes straight from
            // the file.
            glide.load(filename)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(photoView);

            container.addView(photoView);

        } else if (file_path.startsWith("\u3014vid\u3015")) {

            String filename = PathUtils.DIRECTORY_VIDEO + file_path.substring(5);

            JZVideoPlayerStandard videoView = new JZVideoPlayerStandard(activity);

            itemView = videoView;

            mOnClickListener = v -> ((PhotoFullScreenActivity) activity).clickPhotoView();
            videoView.setOnClickListener(mOnClickListener);

            videoView.setUp(filename, 4);
            videoView.setActivity(activity);

            boolean videoExist = new File(filename).exists();

            if (videoExist) {
                glide.asBitmap()
                    .load(filename)
                    .apply(new RequestOptions().frame(15000000L)
                        .override(videoWidth, (getVideoHeight(filename, videoWidth)))
                        .centerCrop()
                        .error(R.drawable.ic_empty_video))
                    .into(videoView.thumbImageView);
            } else {
                // video file missing: fall back to its thumbnail image in the photo directory
                filename = PathUtils.DIRECTORY_PHOTO + file_path.substring(5).replace(".mp4", ".jpg");

                glide.load(filename)
                    .apply(new RequestOptions()
                        .override(videoWidth, (getBitmapHeight(filename, videoWidth)))
                        .centerCrop()
                        .error(R.drawable.ic_empty_video)
                    )
                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(videoView.thumbImageView);
            }

            container.addView(videoView);
        }

        views.put(position, itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page from the container only; its entry in views stays.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void onDownloadUpdate(String filename, int percent) {

        for (int i = 0; i < views.size(); i++) {
            int key = views.keyAt(i);
            View view = views.get(key);
            if (view instanceof JZVideoPlayerStandard) {
                JZVideoPlayerStandard videoView = (JZVideoPlayerStandard) view;
                if (filename.equals(videoView.getVideoName())) {
                    // 1000 marks a finished download
                    if (percent == 1000) {
                        videoView.setDownloadText(activity.getString(R.string.ss_030));
                    } else {
                        videoView.setDownloadText(percent);
                    }
                }
            }
        }
        // Called after every progress update, whether or not any player matched.
        super.notifyDataSetChanged();
    }

    public int getVideoHeight(String videoUrl, int videoWidth) {

        int videoHeight;
        MediaPlayer mediaPlayer = null;

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(activity, Uri.parse(videoUrl));
            mediaPlayer.prepare();
            // Scales the height to the given width. For example, a 1920 x 1080 video at width 1080
            // gives 1080 * 1080 / 1920 = 607.
            videoHeight = mediaPlayer.getVideoHeight() * videoWidth / mediaPlayer.getVideoWidth();
        } catch (Exception ex) {
            // If the video cannot be prepared, a 16:9 height is used instead; width 1080 gives
            // 607.
            videoHeight = videoWidth * 9 / 16;
        } finally {
            if (mediaPlayer != null) {
                // Runs on both paths, so the player is released even when prepare fails.
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        }

        return videoHeight;
    }

    private int getBitmapHeight(String path, int videoWidth) {

        int exifDegree = BitmapUtils.GetExifOrientation(path);
        // Under a 90 or 270 degree EXIF rotation, the stored width and height are swapped to match
        // how the image is displayed.
        boolean isVertical = exifDegree == 90 || exifDegree == 270;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image dimensions into options, without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        final int width = isVertical ? options.outHeight : options.outWidth;
        final int height = isVertical ? options.outWidth : options.outHeight;
        int videoHeight;

        try {
            // Keeps the displayed aspect ratio. A zero width throws ArithmeticException and falls
            // through to the fixed ratios below.
            videoHeight = videoWidth * height / width;
        } catch (ArithmeticException e) {
            // With width 1080, a rotated image gets 1440 and any other gets 1920.
            videoHeight = isVertical ? videoWidth * 4 / 3 : videoWidth * 16 / 9;
        }

        return videoHeight;
    }
}
