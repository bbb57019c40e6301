/*
 * Lists the device's MediaStore images as albums grouped by bucket name in a two-column grid, and
 * lets the user open an album or all images in ImageActivity, or take a photo. Picks live in
 * shared static Utils state (picImages, picAlbums, countSelected), which receiveIntent resets and
 * nfinish returns to the caller as file Uris. A background AlbumLoaderRunnable does the query and
 * grouping and posts its results to a main-thread Handler. That Handler and a ContentObserver that
 * reloads on media changes exist only between onStart and onStop. onStop interrupts and joins the
 * loader, unregisters the observer and drops the handler, so late results are discarded.
 */
package com.priviria.gallery;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.priviria.decodiary.R;
import com.priviria.lib.CircularLoadingView;
import com.priviria.lib.errorview.ErrorView;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AlbumActivity extends AppCompatActivity {

    /**
     * Computed once when the class loads. The loader skips any image whose DATA path starts with
     * this prefix.
     */
    public static final String DIRECTORY_ANDROID_DATA = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/";

    private RecyclerView recycler;
    private CircularLoadingView loading;
    private ErrorView error;
    /**
     * Content Uri handed to the camera app as its output target. It is kept in the saved instance
     * state.
     */
    private Uri fileUri;
    /**
     * File name of the latest capture. It is saved across recreation so that result 3002 can still
     * build the picked path after the camera app returns.
     */
    private String captureName = "";
    /**
     * The same list object the adapter reads. It is refilled in place, never replaced, while the
     * adapter exists.
     */
    private ArrayList<Album> albums;
    private AlbumAdapter adapter;
    /**
     * Column order matters, because the loader reads each value by its projection index 0 to 3.
     */
    private final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    private Handler handler;
    private ContentObserver observer;
    /**
     * The most recent loader. startThread joins the old one before assigning a new one, so at most
     * one is alive.
     */
    private Thread thread;
    /**
     * Set by every onStop and never cleared. onStart uses it to tell the first start from a
     * restart.
     */
    private boolean isStop = false;

    /**
     * Runs on its own background thread and reaches the UI only through handler messages. 2002
     * shows the spinner, and only on the first load, while adapter is null. 2003 means the data is
     * ready and carries the new album list. 2005 means the query failed.
     */
    private class AlbumLoaderRunnable implements Runnable {

        @Override
        public void run() {
            // Background priority keeps the MediaStore scan from competing with the UI thread for
            // CPU.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (adapter == null) sendMessage(2002);
            Cursor cursor = null;
            // An imageSortBy value other than 0 or 1 leaves cursor null, which is reported as a
            // failure (2005).
            switch (Utils.pref.getInt("imageSortBy", 0)) {
                case 0:
                    cursor = getApplicationContext().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            null,
                            null,
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
                    break;
                case 1:
                    cursor = getApplicationContext().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            null,
                            null,
                            MediaStore.Images.Media.DATE_TAKEN + " ASC");
                    break;
            }
            if (cursor == null) {
                sendMessage(2005);
                return;
            }
            // Insertion order follows the cursor's date order, but sortArray reorders by name on
            // every 2003, so that order is not what the user sees.
            Map<String, Album> albumMap = new LinkedHashMap<>();
            if (cursor.moveToFirst()) {
                do {
                    // Thread.interrupted both reads and clears the flag. Polling it once per row
                    // is what lets stopThread's join return quickly instead of waiting for the
                    // whole scan.
                    if (Thread.interrupted()) {
                        cursor.close();
                        return;
                    }
                    long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
                    String name = cursor.getString(cursor.getColumnIndex(projection[1]));
                    String path = cursor.getString(cursor.getColumnIndex(projection[2]));
                    String parent = cursor.getString(cursor.getColumnIndex(projection[3]));
                    // A row is kept only when its bucket and path are non-empty and the path is
                    // outside Android/data.
                    if (!TextUtils.isEmpty(parent) && !TextUtils.isEmpty(path) && !path.startsWith(DIRECTORY_ANDROID_DATA)) {
                        File file = new File(path);
                        // Drops rows whose file no longer exists on disk, and hidden files, which
                        // are dot-prefixed names on Android.
                        if (file.exists() && !file.isHidden()) {
                            Image image = new Image(id, name, path, parent, false);
                            Album album = albumMap.get(parent);
                            // An album is created only together with its first image, so every
                            // album sent to the UI has at least one image.
                            if (album == null) {
                                album = new Album(parent);
                                albumMap.put(parent, album);
                            }
                            album.getImages().add(image);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The albums go to the UI thread with 2003, which refills the list the adapter reads.
            Handler h = handler;
            // The field is read once into a local because onStop can null it on the main thread
            // between a check and a use.
            if (h != null) h.obtainMessage(2003, new ArrayList<>(albumMap.values())).sendToTarget();
        }

    }

    /**
     * The result comes back under request code 3000. pos is not forwarded.
     */
    public void itemClick(String albumName, int pos) {
        Utils.mode = 0;
        Intent i = new Intent(AlbumActivity.this, ImageActivity.class);
        i.putExtra("mode", 0);
        i.putExtra("album", albumName);
        callActivityForResult(i, 3000);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button and returns the current picks.
        nfinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_album);
        initAdView();
        findViews();
        initToolbar();
        // Resets the shared selection state before anything is bound. The first album load comes
        // from onStart, not here.
        receiveIntent();
        initAlbumRecycler();
    }

    private void initAlbumRecycler() {
        recycler.setLayoutManager(new GridLayoutManager(this, 2));
        int spacing = (int) getResources().getDimension(R.dimen.dimen_3);
        // Two spans, matching the two-column layout manager, with the dimen_3 spacing converted to
        // whole pixels.
        recycler.addItemDecoration(new GridRecyclerDecoration(2, spacing, false));
    }

    private boolean isDeviceSupportCamera() {
        // True for any camera, front or back.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private void initAdView() {
        AdView adView = findViewById(R.id.adView);
        // Premium users get the ad view removed from layout entirely, and no request is made.
        if (Utils.isPremium()) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
    }

    private void takePicture() {
        // Taking a photo counts as a pick, so it is refused once the limit is reached. With limit
        // 1 and one pick already made, the toast shows the limit and nothing launches.
        if (Utils.countSelected >= Utils.limit) {
            Utils.ShowToast(this, String.format(getString(R.string.file_19), Utils.limit));
            return;
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no activity able to handle the capture intent, the tap does nothing.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = this.getOutputPhotoFile();
            if (photoFile != null) {
                fileUri = Utils.getFileUri(this, photoFile);
                // With EXTRA_OUTPUT set, the camera app writes the full image to fileUri. The
                // result handling rebuilds the path from captureName rather than reading the
                // returned data.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(cameraIntent, 3002);
            }
        }
    }

    private File getOutputPhotoFile() {
        // The name is a 14-digit timestamp with one-second resolution plus "_1.jpg", so two
        // captures in the same second get the same name.
        captureName = getTime() + "_1.jpg";
        File directory = new File(PathUtils.DIRECTORY_CAMERA);
        if (!directory.exists()) {
            // Creates the directory and any missing parents on first use.
            directory.mkdirs();
        }
        return new File(directory, captureName);
    }

    private String getTime() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return df.format(new Date());
    }

    private void callActivityForResult(Intent i, int code) {
        // Utils.lockState2 is cleared before launching, and again after every result.
        Utils.lockState2 = false;
        startActivityForResult(i, code);
        overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only codes 3000 (ImageActivity) and 3002 (camera) are handled. Others still reach the
        // final lockState2 reset.
        switch (requestCode) {
            case 3000:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Passes ImageActivity's data on as this activity's result. nfinish sets
                        // its own result when finishing, which replaces this one.
                        setResult(RESULT_OK, data);
                        // isLoadAlbum true asks for a full MediaStore reload. Otherwise only a
                        // rebind is done, so the selection badges redraw.
                        if (data.getBooleanExtra("isLoadAlbum", false)) {
                            loadAlbums();
                        } else {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            } else {
                                showToast(getString(R.string.file_21));
                            }
                        }
                    }
                }
                break;
            case 3002:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    // The capture becomes the next pick. With countSelected at 2 it becomes 3, and
                    // the path lands in slot index 2.
                    Utils.countSelected++;
                    // The concatenated path matches the file written by getOutputPhotoFile only
                    // when DIRECTORY_CAMERA ends with a separator.
                    Utils.picImages[Utils.countSelected - 1] = PathUtils.DIRECTORY_CAMERA + captureName;
                    // The adapter draws a badge on any album whose name equals this tag.
                    Utils.picAlbums[Utils.countSelected - 1] = "DecoDiary";
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if (resultCode != RESULT_CANCELED) {
                    showToast(getString(R.string.diary_32));
                }
                break;
        }
        Utils.lockState2 = false;
    }

    public void loadAlbums() {
        // This is called from the main thread (handler message, observer, or activity result), and
        // startThread may block it while an older loader finishes.
        startThread(new AlbumLoaderRunnable());
    }

    /**
     * The previous loader is joined before a new one starts, so only one loader runs at a
     * time. This blocks the calling thread until that loader returns.
     */
    private void startThread(Runnable r) {
        stopThread();
        thread = new Thread(r);
        // The loader captures no handler up front. It reads the field when it posts, so posting
        // follows the activity's start/stop state.
        thread.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Created in onStart and nulled in onStop. Messages sent by the loader after a stop are
        // dropped, as there is no handler then. The no-argument Handler binds to the main thread's
        // looper.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Loading through a message lets onStart return before the loader is started.
                    case 1001:
                        loadAlbums();
                        break;
                    case 2003:
                        // The list is cleared and refilled in place because the adapter holds this
                        // same list reference. The sort button sends 2003 with no new list.
                        if (msg.obj != null) {
                            if (albums == null) albums = new ArrayList<>();
                            albums.clear();
                            albums.addAll((ArrayList<Album>) msg.obj);
                        }
                        // Runs on every 2003, so the sort button re-sorts the existing list
                        // without a reload.
                        sortArray();
                        if (adapter == null) {
                            // The first successful load creates the adapter around the shared
                            // list, replaces the spinner with the grid, and then sets the cell
                            // width.
                            adapter = new AlbumAdapter(AlbumActivity.this, Glide.with(getApplicationContext()), albums);
                            recycler.setAdapter(adapter);
                            recycler.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                            loading.stopAnim();
                            orientationBasedUI();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 2002:
                        recycler.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                        loading.startAnim();
                        error.setVisibility(View.GONE);
                        break;
                    // On failure the error view replaces the spinner. The recycler's visibility is
                    // left as it was.
                    case 2005:
                        loading.setVisibility(View.GONE);
                        loading.stopAnim();
                        error.setVisibility(View.VISIBLE);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        // Passing the handler makes onChange run on the main thread. With notifyForDescendants
        // false, only changes notified for this exact Uri are observed. Each change restarts the
        // loader, joining any one still running.
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                loadAlbums();
            }
        };
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer);
        // The first onStart triggers a load, and so does a later one while no album list is shown
        // yet. Later starts keep the current list and react only to changes observed from then on.
        if (!isStop || adapter == null) sendMessage(1001);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loader is stopped first, so no thread is left posting to a handler that is about to
        // be cleared.
        stopThread();
        getContentResolver().unregisterContentObserver(observer);
        observer = null;
        if (handler != null) {
            // A null token removes every pending message and callback, including a 2003 already
            // queued by the loader.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        isStop = true;
    }

    private void sortArray() {
        // Sorted by name ignoring case, then reversed when albumSortBy is 1. For example, "b",
        // "Alpha", "camera" becomes Alpha, b, camera, or camera, b, Alpha when reversed.
        Collections.sort(albums, (a1, a2) -> a1.getAlbumName().compareToIgnoreCase(a2.getAlbumName()));
        if (Utils.pref.getInt("albumSortBy", 0) == 1) {
            Collections.reverse(albums);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's release also drops its list and context. After destroy, only the adapter
        // object itself is still referenced.
        albums = null;
        if (adapter != null) {
            adapter.releaseResources();
        }
    }

    private void initToolbar() {
        TextView title = findViewById(R.id.toolbar_title);
        ImageButton btnCancel = findViewById(R.id.toolbar_action_01);
        ImageButton btnSortBy = findViewById(R.id.toolbar_action_02);
        ImageButton btnAllImages = findViewById(R.id.toolbar_action_03);
        ImageButton btnCamera = findViewById(R.id.toolbar_action_04);
        title.setText(getString(R.string.note_004));
        btnCancel.setOnClickListener(view -> nfinish());
        btnCamera.setOnClickListener(view -> {
            if(isDeviceSupportCamera()) {
                takePicture();
            } else {
                Utils.ShowToast(this, getString(R.string.diary_31));
            }
        });
        int sortBy = Utils.pref.getInt("albumSortBy", 0);
        // The button's selected state mirrors the saved order: selected means reversed (1).
        btnSortBy.setSelected((sortBy == 1));
        btnSortBy.setOnClickListener(view -> {
            btnSortBy.setSelected(!btnSortBy.isSelected());
            Utils.savePrefs("albumSortBy", btnSortBy.isSelected() ? 1 : 0);
            // Before the first load there is no list to sort; the load sorts by the saved order.
            if (albums != null) sendMessage(2003);
        });
        // This button opens ImageActivity in mode 1 with no album name. The camera is launched
        // from btnCamera.
        btnAllImages.setOnClickListener(view -> {
            // Mode 1 is set both in shared Utils.mode and in the intent extra, and the result
            // arrives under 3000 like an album pick.
            Utils.mode = 1;
            Intent i = new Intent(AlbumActivity.this, ImageActivity.class);
            i.putExtra("mode", 1);
            callActivityForResult(i, 3000);
        });
    }

    private void findViews() {
        recycler = findViewById(R.id.album_recycler);
        loading = findViewById(R.id.album_loading);
        error = findViewById(R.id.album_error);
    }

    private void nfinish() {
        // The picks go back to the caller of Utils.openGallery as file Uris under
        // "extra.SELECTION"; with no pick the request counts as cancelled.
        ArrayList<Uri> selection = new ArrayList<>();
        // One file Uri per filled slot in pick order. With countSelected 2, slots 0 and 1 are
        // sent.
        for (int q = 0; q < Utils.countSelected; q++) selection.add(Uri.fromFile(new File(Utils.picImages[q])));
        setResult(selection.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putParcelableArrayListExtra("extra.SELECTION", selection));
        finish();
        // No enter animation for the activity underneath, and a fade-out for this one.
        overridePendingTransition(0, R.anim.n_fade_out);
    }

    private void receiveIntent() {
        Intent i = getIntent();
        if (i == null) finish();
        // A missing extra defaults to a limit of 1 and mode 0.
        Utils.limit = i.getIntExtra("limit", 1);
        Utils.mode = i.getIntExtra("mode", 0);
        // Clears ten slots of the shared pick arrays and the count, so picks from an earlier
        // gallery session do not carry over.
        for (int q = 0; q < 10; q++) Utils.picImages[q] = "";
        for (int q = 0; q < 10; q++) Utils.picAlbums[q] = "";
        Utils.countSelected = 0;
    }

    private void sendMessage(int what) {
        // While stopped there is no handler, so the message is dropped rather than queued.
        if (handler == null) return;
        Message m = handler.obtainMessage();
        m.what = what;
        m.sendToTarget();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved because the activity can be recreated while the camera app is in front.
        outState.putParcelable("file_uri", fileUri);
        outState.putString("capture_name", captureName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("file_uri");
        captureName = savedInstanceState.getString("capture_name", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    private void showToast(String msg) {
        // Posts to the UI thread when called off it, and runs immediately when already on it.
        runOnUiThread(() -> Utils.ShowToast(this, msg));
    }

    private void stopThread() {
        // Interrupt, then wait for the loader to see the flag in its row loop and return.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Reached only if the waiting thread is itself interrupted. The stack trace is
                // printed and the wait is abandoned.
                e.printStackTrace();
            }
        }
    }

    private void orientationBasedUI() {
        final WindowManager wm = (WindowManager) getApplicationContext().getSystemService(
                WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        if (adapter != null) {
            // Two columns, so each cell gets half the screen width. On a 1080 px wide screen that
            // is 540.
            adapter.setLayoutParams(metrics.widthPixels / 2);
        }
    }

}
