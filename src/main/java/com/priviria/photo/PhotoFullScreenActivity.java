/*
 * Shows a swipeable full-screen viewer over a list of tagged media names passed in the launching
 * intent, with a top bar that can be toggled, an info popup and a share action. initUI reads the
 * intent extras, builds a PhotoFullScreenAdapter over mediaArray and keeps currentPos in step with
 * the pager. The info and share actions both resolve mediaArray.get(currentPos) to a file under
 * the photo or video directory. Image info comes from EXIF tags plus a reverse-geocoded address,
 * video info from MediaMetadataRetriever, and both end in a PhotoPopupWindow. The adapter calls
 * back into clickPhotoView, and videos are released on page change, on pause and on back.
 */
package com.priviria.photo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.lib.jzvd.JZVideoPlayer;
import com.priviria.lib.jzvd.JZVideoPlayerStandard;
import com.priviria.utils.DateUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.PermissionUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoFullScreenActivity extends BaseActivity {

    /**
     * Request code passed to the permission check in photoViewOnClick and matched again in
     * onRequestPermissionsResult, so a later grant can resume the info action.
     */
    private static final int PERMISSION_MEDIA_INFO = 9205;

    private PhotoFullScreenViewPager viewPager;
    private PhotoFullScreenAdapter adapter;
    private RelativeLayout photo_top;
    private TextView photo_count;
    /**
     * Index of the page now shown. It starts at the intent's position, is updated on every page
     * selection, and is read by the info and share actions.
     */
    private int currentPos;
    private Animation animSlideUpTop, animSlideDownTop;
    /**
     * Optional title from the "date" extra. When it is non-empty it replaces the "n of total"
     * counter on every page.
     */
    private String dateStr;
    /**
     * Each entry starts with a five-character tag that marks it as an image or a video, followed
     * by the file name. initUI replaces this initial empty list with the intent's list.
     */
    private ArrayList<String> mediaArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_fullscreen_view);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));

        findViews();
        initUI();
        backPressedCallback();
    }

    private void findViews() {
        viewPager = findViewById(R.id.photoView_pager);
        photo_top = findViewById(R.id.photoView_top);
        photo_count = findViewById(R.id.photoView_count);

        animSlideUpTop = AnimationUtils.loadAnimation(this, R.anim.slide_up_to_top);
        animSlideDownTop = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top);
    }

    private void initUI() {

        final Intent i = getIntent();
        // Only the presence of the "trash" extra matters; its value is never read.
        boolean trash = i.hasExtra("trash");
        if (trash) {
            findViewById(R.id.photoView_share).setVisibility(View.GONE);
        }

        if (i.hasExtra("date")) {
            dateStr = i.getStringExtra("date");
        }

        int position = i.getIntExtra("position", 0);
        // The code below calls size() on this list, so the launching intent must supply
        // "photoArray".
        mediaArray = i.getStringArrayListExtra("photoArray");

        int pageMargin = getResources().getDimensionPixelSize(R.dimen.dimen_16);

        adapter = new PhotoFullScreenAdapter(this, Glide.with(this), mediaArray);
        viewPager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive, so near neighbours are not
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(pageMargin);
        viewPager.setPageMarginDrawable(R.drawable.fullscreen_photo_margin);
        viewPager.setCurrentItem(position);


        if (!TextUtils.isEmpty(dateStr)) {
            photo_count.setText(dateStr);
        } else {
            // The counter is 1-based. For example, position 0 in a list of 12 passes 1 and 12 to
            // the memo_037 format.
            photo_count.setText(String.format(getString(R.string.memo_037), position + 1, mediaArray.size()));
        }

        currentPos = position;

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int page, float pageOffset, int pageOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {

                if (!TextUtils.isEmpty(dateStr)) {
                    photo_count.setText(dateStr);
                } else {
                    photo_count.setText(String.format(getString(R.string.memo_037), page + 1, mediaArray.size()));
                }

                currentPos = page;
                // Stops any video that was playing on the page just left.
                JZVideoPlayerStandard.releaseAllVideos();
            }
        });

        Utils.photoMaskVisibility(findViewById(R.id.photoView_mask));
    }

    public void photoViewOnClick(View v) {
        int id = v.getId();
        if (id == R.id.photoView_close) {
            nFinish();
        } else if (id == R.id.photoView_info) {

            String media = mediaArray.get(currentPos);

            // Both tags are five characters long, so substring(5) leaves the bare file name, which
            // is then joined to the matching directory.
            boolean isVideo = media.startsWith("\u3014vid\u3015");
            String fullPath;

            if (isVideo) {
                fullPath = PathUtils.DIRECTORY_VIDEO + media.substring(5);
            } else {
                fullPath = PathUtils.DIRECTORY_PHOTO + media.substring(5);
            }

            File file = new File(fullPath);

            if (file.exists()) {
                if (isVideo) {
                    getVideoInfo(fullPath);
                } else {
                    // If the permission is not yet held, nothing is shown now. A later grant
                    // re-clicks the info button through onRequestPermissionsResult.
                    if (PermissionUtils.checkMediaLocationPermission(this, PERMISSION_MEDIA_INFO))
                        showImageInfo(fullPath);
                }
            } else {
                Utils.showToast(this, getString(R.string.ss_031));
            }
        } else if (id == R.id.photoView_share) {

            String media = mediaArray.get(currentPos);

            boolean isVideo = media.startsWith("\u3014vid\u3015");
            String fullPath;

            if (isVideo) {
                fullPath = PathUtils.DIRECTORY_VIDEO + media.substring(5);
            } else {
                fullPath = PathUtils.DIRECTORY_PHOTO + media.substring(5);
            }

            File file = new File(fullPath);

            if (file.exists()) {
                Uri uri = Utils.getFileUri(this, file);
                String title;
                Intent it = new Intent();
                it.setAction(Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_STREAM, uri);

                if (isVideo) {
                    title = getString(R.string.title_23);
                    it.setType("video/*");
                } else {
                    title = getString(R.string.title_24);
                    it.setType("image/*");
                }

                // Lets the receiving app read the content URI from Utils.getFileUri.
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(it, title));
                Utils.lockState2 = false;

            } else {
                Utils.showToast(this, getString(R.string.ss_031));
            }
        }
    }

    private void showImageInfo(String path) {
        try {
            // Only an IOException from reading the file is caught here; it shows the file_08
            // toast.
            ExifInterface exif = new ExifInterface(path);
            showExif(exif, path);
        } catch (IOException e) {
            Utils.showToast(this, getString(R.string.file_08));
        }
    }

    private void showExif(ExifInterface exif, String path) {

        File file = new File(path);

        //file path
        String pathText = getString(R.string.file_09) + " : " +  path;

        // File size
        long bytes = file.length();
        // The size is computed in whole steps. For 2,621,440 bytes: 26,214,400 / 1,048,576 = 25,
        // then 25 / 10.0 gives "2.5MB". Below 1 MiB, 500,000 bytes gives 500,000 / 1024 = 488, so
        // "488kB".
        String sizeText = (bytes >= (1024 * 1024) ? Math.round(bytes * 10 / (1024 * 1024)) / 10.0 + "MB" : Math.round(bytes / 1024) + "kB");
        String imageSize = getString(R.string.file_10) + " : " + sizeText;

        // Resolution
        String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
        String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        // Both the width and the length tag must be present and numeric here, because they are
        // parsed directly.
        int pixels = Integer.parseInt(width)*Integer.parseInt(height);
        // For 4000 x 3000 = 12,000,000 pixels: 120,000,000 / 1,000,000 = 120, then / 10.0 gives
        // "12.0MP". At 1,000 to 99,999 pixels the count is shown in kP; below that it is shown in
        // px.
        String pixelsText = pixels >= 100000 ? Math.round(pixels * 10 / 1000000) / 10.0 + "MP" : pixels >= 1000 ? (Math.round(pixels / 1000)) + "kP" : pixels + "px";
        String resolution = getString(R.string.file_11) + " : " + width + " x " + height + " (" + pixelsText + ")";

        String imageInfo = pathText+"\n\n"+imageSize+"\n\n"+resolution;

        // date
        String imageDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
        // A missing EXIF date shows the file_16 text instead of going through ConvertDateFormat.
        String dateText = TextUtils.isEmpty(imageDate) ? getString(R.string.file_16) : ConvertDateFormat(imageDate);

        // GPS
        String addressStr;
        double[] location = exif.getLatLong();
        // Without GPS tags the lookup still runs, using latitude 0 and longitude 0.
        if (location == null) {
            location = new double[2];
        }
        addressStr = getAddress(location[0], location[1]);

        String camera = exif.getAttribute(ExifInterface.TAG_MAKE);

        // The model is appended only when a make exists. With no make, the file_18 text is used
        // even if a model tag is present.
        if (!TextUtils.isEmpty(camera)) {
            String cameraModel = exif.getAttribute(ExifInterface.TAG_MODEL);
            if (!TextUtils.isEmpty(cameraModel)) {
                camera = camera + " " + cameraModel;
            }
        } else {
            camera = getString(R.string.file_18);
        }

        PhotoPopupWindow popupWindow = new PhotoPopupWindow(this, path, imageInfo, dateText, addressStr, camera);
        popupWindow.show();

    }

    private String getAddress(double lat, double lng) {

        List<Address> address = null;

        try {
            Geocoder geocoder = new Geocoder(this);
            // Asks for at most one result. An IOException is ignored, so address stays null and
            // the file_17 text is returned.
            address = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException e) {

        }

        if (address != null && !address.isEmpty()){

            String country = address.get(0).getCountryName();
            String adminArea = address.get(0).getAdminArea();
            String locality = address.get(0).getLocality();
            String subLocality = address.get(0).getSubLocality();
            String thoroughfare = address.get(0).getThoroughfare();

            StringBuilder sb = new StringBuilder();
            // Parts are added from broadest to narrowest. Null parts are skipped, and each part
            // before thoroughfare is followed by a space.
            if (country != null){
                sb.append(country)
                    .append(" ");
            }
            if (adminArea != null){
                sb.append(adminArea)
                        .append(" ");
            }
            if (locality != null){
                sb.append(locality)
                        .append(" ");
            }
            if (subLocality != null){
                sb.append(subLocality)
                        .append(" ");
            }
            if (thoroughfare != null){
                sb.append(thoroughfare);
            }

            return sb.toString();

        } else {
            return getString(R.string.file_17);
        }
    }

    private void getVideoInfo(String videoPath) {
        int width, height;

        try {
            String infoStr, resolution;

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            // Any failure from here on, including a missing or non-numeric width, height or
            // duration, ends in the catch block with the file_07 toast.
            mmr.setDataSource(videoPath);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            mmr.release();

            File file = new File(videoPath);

            //file path
            String pathText = getString(R.string.file_09) + " : " +  videoPath;

            // File size
            long bytes = file.length();
            String sizeText = (bytes >= (1024 * 1024) ? Math.round(bytes * 10 / (1024 * 1024)) / 10.0 + "MB" : Math.round(bytes / 1024) + "kB");
            String imageSize = getString(R.string.file_10) + " : " + sizeText;

            // Resolution
            width = Integer.parseInt(videoWidth);
            height = Integer.parseInt(videoHeight);
            resolution = getString(R.string.file_23) + " : " + width + " x " + height;

            String imageInfo = pathText+"\n\n"+imageSize+"\n\n"+resolution;

            // The duration metadata is in milliseconds, which is what formatMilliSecond expects.
            infoStr = formatMilliSecond(Long.parseLong(duration));

            PhotoPopupWindow popupWindow = new PhotoPopupWindow(this, videoPath, imageInfo, infoStr, "", "");
            popupWindow.show();

        } catch (Exception e) {
            Utils.showToast(this, getString(R.string.file_07));
        }
    }

    /**
     * 밀리초를 (시:)분:초 형식으로 바꿈
     *
     * @param milliSecond 밀리초
     * @return (시:)분:초
     */
    private String formatMilliSecond(long milliSecond) {
        String formatted = "";

        // For 3,725,000 ms: hour = 1, the remainder of 125,000 ms gives min = 2 and sec = 5, so
        // the result is "1:" followed by Utils.doubleString of 2 and of 5.
        int hour = (int) (milliSecond / (60 * 60 * 1000));
        int min = (int) (milliSecond % (60 * 60 * 1000) / (60 * 1000));
        int sec = (int) (milliSecond % (60 * 60 * 1000) % (60 * 1000) / 1000);

        if (hour > 0) {
            formatted += hour + ":";
        }

        formatted += Utils.doubleString(min) + ":";
        formatted += Utils.doubleString(sec);

        return formatted;
    }

    public String ConvertDateFormat(String imageDate) {
        String date;
        String time;

        // Expects the EXIF layout "YYYY:MM:DD HH:MM:SS": a date and a time separated by
        // whitespace, each split on colons. The seconds are dropped.
        String[] dateTime = imageDate.split("\\s+");

        String[] dateParts = dateTime[0].split(":");
        String[] timeParts = dateTime[1].split(":");

        // The month is passed to DateUtils.format minus one, so EXIF month 05 arrives as 4.
        date = DateUtils.format(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]), ".",true, false);

        time = DateUtils.format12hour(timeParts[0] + ":" + timeParts[1]);

        return date + "  " + time;
    }

    public void onDownloadUpdate(String videoName, int percent) {
        adapter.onDownloadUpdate(videoName, percent);
    }

    public void clickPhotoView() {
        // Flips the top bar on each tap and plays the slide animation that matches the new state.
        if (photo_top.getVisibility() == View.VISIBLE) {
            photo_top.setVisibility(View.GONE);
            photo_top.startAnimation(animSlideUpTop);
        } else {
            photo_top.setVisibility(View.VISIBLE);
            photo_top.startAnimation(animSlideDownTop);
        }
    }

    /**
     * Sets the bar to the requested visibility, and animates only when the visibility actually
     * changes.
     */
    public void clickVideoView(int visibility) {
        if (visibility == View.VISIBLE) {
            if (photo_top.getVisibility() != View.VISIBLE) {
                photo_top.setVisibility(View.VISIBLE);
                photo_top.startAnimation(animSlideDownTop);
            }
        } else {
            if (photo_top.getVisibility() == View.VISIBLE) {
                photo_top.setVisibility(View.GONE);
                photo_top.startAnimation(animSlideUpTop);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_MEDIA_INFO) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-runs photoViewOnClick for the info button, so a first-time grant shows the
                // info without a second tap.
                findViewById(R.id.photoView_info).performClick();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        }
    }

    private void stopAllVideos() {
        JZVideoPlayer.releaseAllVideos();
        // Besides releasing players, this clears saved progress and cancels the progress timer. It
        // runs only on back, while onPause only releases the players.
        JZVideoPlayer.clearSavedProgress(this, null);
        JZVideoPlayer.cancelProgressTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.goOnPlayOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    private void nFinish() {
        finish();
        // Replaces the default exit transition with a fade-out.
        overridePendingTransition(0, R.anim.n_fade_out);
    }

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        stopAllVideos();
        nFinish();
    }
}
