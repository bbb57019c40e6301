/*
 * Shows device images in a three-column grid, either one album or all images, and lets the user
 * pick up to Utils.limit of them into the selection arrays held in Utils. Each load runs
 * ImageLoaderRunnable on a background thread. That thread queries MediaStore in date-taken order
 * and posts its list back through a Handler created in onStart. The Handler switches between the
 * loading, error and grid views and refills the list it shares with ImageAdapter. While the
 * activity is started, a content observer reloads on media changes; onStop stops the thread and
 * drops the observer and the handler.
 */
package com.priviria.gallery;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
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
import com.priviria.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ImageActivity extends AppCompatActivity {
	
	/**
	 * Created in each onStart and set to null in onStop, so sendMessage and the loader drop any
	 * message produced while the activity is stopped.
	 */
	private Handler handler;
	/**
	 * startThread interrupts and joins the previous thread before starting a new one, so loads
	 * never overlap.
	 */
	private Thread thread;
	private ContentObserver observer;
	
	private ImageButton sortBy;
	private TextView title;
	
	private RecyclerView recycler;
	/**
	 * This is the same list object the adapter reads, so message 2003 refills it in place.
	 */
	private ArrayList<Image> images;
	private ImageAdapter adapter;
	private CircularLoadingView loading;
	private ErrorView error;
	
	// 0: images of one album, 1: all images
	private int mode = 0;
	/**
	 * Bucket name used as the query filter in mode 0; in mode 1, toggleSelection overwrites it
	 * with the tapped image's album before storing it.
	 */
	private String album;
	/**
	 * Sort order read during toolbar setup; sendIntent compares it with the stored preference to
	 * tell the caller whether the order changed.
	 */
	private int mSortByNo = 0;
	
	/**
	 * Set by onStop, so only the first onStart, or one while no grid is shown yet, queues an
	 * explicit load. Later starts rely on the content observer.
	 */
	private boolean isStop = false;
	
	/**
	 * The loader reads id, name, path and bucket through indexes 0 to 3 of this array, so the
	 * order of the entries matters.
	 */
	private final String[] projection = {
		MediaStore.Images.Media._ID,
		MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.DATA,
		MediaStore.Images.Media.BUCKET_DISPLAY_NAME
	};
	
	// FIND VIEWS ---------------------------------------------------------------------
	
	private void findViews() {
		
		recycler = findViewById(R.id.image_recycler);
		loading =  findViewById(R.id.image_loading);
		error = findViewById(R.id.image_error);
	}
	
	// -----------------------------------------------------------------------------------
	
	private ArrayList<String> getSelected () {
		ArrayList<String> selected = new ArrayList<>();
		// Keeps slot order and skips empty slots among the first ten.
		for (int i=0; i<10; i++) if (!TextUtils.isEmpty(Utils.picImages[i])) selected.add(Utils.picImages[i]);
		return selected;
	}
	
	private void initAdView () {
		
		final AdView ad = findViewById(R.id.adView);
		// Premium users get no ad view; everyone else gets a default ad request.
		if (Utils.isPremium()) ad.setVisibility(View.GONE);
		
		else {
			
			ad.loadAd(new AdRequest.Builder().build());
		}
	}
	
	private void initImageRecycler () {
		
		recycler.setLayoutManager(new GridLayoutManager(this, 3));
		int margin_px = (int) getResources().getDimension(R.dimen.dimen_3);
		recycler.addItemDecoration(new GridRecyclerDecoration(3, margin_px, false));
		
	}
	
	private void initToolbar () {
		
		title = findViewById(R.id.toolbar_title);
		sortBy = findViewById(R.id.toolbar_action_02);
		ImageButton back = findViewById(R.id.toolbar_action_01);
		findViewById(R.id.toolbar_action_03).setVisibility(View.GONE);
		findViewById(R.id.toolbar_action_04).setVisibility(View.GONE);
		
		// The same format is refreshed after each toggle and after each reload.
		title.setText(String.format(Locale.US, getString(R.string.title_51), Utils.countSelected, Utils.limit));
		
		back.setOnClickListener(v -> nfinish ());
		
		mSortByNo = Utils.pref.getInt("imageSortBy", 0);
		// Selected means sort 1 (oldest taken first); unselected means sort 0 (newest first).
		sortBy.setSelected(mSortByNo == 1);
		
		sortBy.setOnClickListener(v -> {
			
			sortBy.setSelected(!sortBy.isSelected());
			// The preference is written before the reload, because the loader reads the sort order
			// from preferences, not from this button.
			Utils.savePrefs("imageSortBy", sortBy.isSelected() ? 1:0);
			loadImages ();
		});
		
	}
	
	/**
	 * Called by the adapter's view holder with the tapped adapter position.
	 */
	public void itemClick (int pos) {
		
		toggleSelection(pos);
		title.setText(String.format(Locale.US, getString(R.string.title_51), Utils.countSelected, Utils.limit));
	}
	
	private void loadImages () {

		// Any load still running is interrupted and joined on this thread first.
		startThread(new ImageLoaderRunnable());
	}
	
	private void nfinish () {
		
		// The result must be set before finish so the caller receives it.
		sendIntent ();
		finish();
		overridePendingTransition(0, R.anim.n_fade_out);
	}
	
	@Override
	public void onBackPressed () {
		
		nfinish ();
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_image);
		
		initAdView ();
		// The recycler must be found before initImageRecycler, and receiveIntent sets mode and
		// album before onStart queues the first load.
		findViews ();
		initToolbar ();
		receiveIntent ();
		initImageRecycler ();
	}
	
	@Override
	protected void onDestroy () {
		
		super.onDestroy ();
		
		images = null;
		// Makes the adapter drop its own reference to the shared list.
		if (adapter != null) adapter.releaseResources();
	}
	
	private void orientationBasedUI () {
		
		final WindowManager window = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		window.getDefaultDisplay().getMetrics(metrics);
		// Each cell side is a third of the screen width, e.g. 1080 px gives 360 px; holders read
		// this size in their constructor.
		if (adapter != null) adapter.setLayoutParams(metrics.widthPixels / 3);
	}
	
	@Override
	protected void onResume () {
		
		super.onResume ();
		Utils.onResumeLockState (this);
	}
	
	@Override
	protected void onStart () {
		
		super.onStart ();
		
		// Handler() binds to the current thread's looper, so these cases run on the main thread
		// that calls onStart.
		handler = new Handler () {
			@Override
			public void handleMessage (Message message) {
				
				switch (message.what) {
					// request to load images
					case 1001:
						loadImages ();
						break;
					
					// loading finished
					case 2003:
						// On the first load the adapter wraps the images list itself, so later
						// loads refill that same list and only need a notify. The list is
						// refilled in place rather than replaced, because the adapter holds this
						// same reference.
						if (images == null) images = new ArrayList<>();
						images.clear();
						// obj is the list built by ImageLoaderRunnable for this load.
						images.addAll((ArrayList<Image>) message.obj);
						if (adapter == null) {
							// setHasStableIds pairs with getItemId, which returns each image's
							// MediaStore id.
							adapter = new ImageAdapter (ImageActivity.this, Glide.with(getApplicationContext()), images);
							adapter.setHasStableIds(true);
							recycler.setAdapter(adapter);
							loading.setVisibility(View.GONE);
							loading.stopAnim();
							recycler.setVisibility(View.VISIBLE);
							orientationBasedUI ();                        }
						else {
							adapter.notifyDataSetChanged();
							title.setText(String.format(Locale.US, getString(R.string.title_51), Utils.countSelected, Utils.limit));
						}
						break;
					
					// loading started
					case 2002:
						// The loader sends this only while no adapter exists, so reloading a grid
						// that is already shown keeps it visible.
						recycler.setVisibility(View.GONE);
						loading.setVisibility(View.VISIBLE);
						loading.startAnim();
						error.setVisibility(View.GONE);
						break;
					
					// loading failed
					case 2005:
						loading.setVisibility(View.GONE);
						loading.stopAnim();
						error.setVisibility(View.VISIBLE);
						break;
					
					default:
						super.handleMessage(message);
				}
			}
		};
		
		// Built with the handler, so onChange runs on the main thread and each media change starts
		// a fresh load.
		observer = new ContentObserver(handler) {
			@Override
			public void onChange (boolean selfChange) {
				
				loadImages ();
			}
		};
		// With false, only notifications for this exact URI or its ancestors trigger the observer,
		// not those for individual image URIs below it.
		getContentResolver ().registerContentObserver(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			false, observer
		);
		if (!isStop || adapter == null) sendMessage(1001);
	}
	
	@Override
	protected void onStop () {
		
		super.onStop ();
		// The thread is stopped before the handler is cleared, and the loader takes its own copy
		// of the handler before posting.
		stopThread ();
		getContentResolver ().unregisterContentObserver(observer);
		observer = null;
		if (handler != null) {
			
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		isStop = true;
	}
	
	private void receiveIntent () {
		
		final Intent intent = getIntent();
		if (intent == null) finish();
		
		mode = intent.getIntExtra("mode", 0);
		// In mode 1, album stays null until a selection sets it.
		if (mode == 0) album = intent.getStringExtra("album");
	}
	
	private void sendIntent () {
		
		final Intent intent = new Intent();
		// True when the stored sort differs from the one read at toolbar setup, e.g. toggling once
		// from 0 gives true and toggling twice gives false.
		intent.putExtra("isLoadAlbum", mSortByNo != Utils.pref.getInt("imageSortBy", 0));
		setResult (RESULT_OK, intent);
	}
	
	private void sendMessage (int what) {
		
		// While stopped, requests are ignored instead of queued.
		if (handler == null) return;
		Message msg = handler.obtainMessage(); msg.what = what; msg.sendToTarget();
	}
	
	private void startThread (Runnable runnable) {
		
		stopThread ();
		thread = new Thread (runnable);
		thread.start();
	}
	
	private void stopThread () {
		
		if (thread != null && thread.isAlive()) {
			
			// The loader checks the interrupt flag between cursor rows; join blocks the calling
			// thread until that thread exits.
			thread.interrupt();
			try {
				
				thread.join();
				
			} catch (InterruptedException e) {
				
				e.printStackTrace ();
			}
		}
	}
	
	private void toggleSelection (int pos) {

		// Adding is refused once the count reaches the limit; removing is always allowed.
		if (!images.get(pos).isSelected && Utils.countSelected >= Utils.limit) {

			Utils.ShowToast (this, String.format(getString(R.string.file_19), Utils.limit));
			return;
		}

		images.get(pos).isSelected = !images.get(pos).isSelected;
		if (!images.get(pos).isSelected) {

			Utils.countSelected--;
			// countSelected is already decremented here, so adding 1 covers every slot that was
			// filled before this removal.
			for (int i=0; i<Utils.countSelected+1; i++) {

				if (Utils.picImages[i].equals(images.get(pos).getPath())) {

					// Shown when a middle pick is removed and more than one pick remains, e.g.
					// removing slot 0 of 3 leaves 2, so later picks get renumbered.
					if (i != Utils.countSelected && Utils.countSelected != 1) Utils.ShowToast(this, getString(R.string.file_20));
					// Later slots shift down by one, with picAlbums kept aligned, and the freed
					// last slot is cleared, e.g. A,B,C minus A becomes B,C,"".
					while (i < Utils.countSelected) {

						Utils.picImages[i] = Utils.picImages[i + 1];
						Utils.picAlbums[i] = Utils.picAlbums[i + 1];
						i++;
					}
					Utils.picImages[Utils.countSelected] = "";
					Utils.picAlbums[Utils.countSelected] = "";
					break;
				}
			}
		}

		else {
			
			Utils.countSelected++;
			// New picks are appended at the end, so slot index plus one is the number the grid
			// shows.
			Utils.picImages[Utils.countSelected-1] = images.get(pos).getPath();
			if (mode == 1) album = images.get(pos).getAlbum();
			Utils.picAlbums[Utils.countSelected-1] = album;
		}
		
		// Rebinds every cell, because removing a pick can change the numbers shown on other cells.
		adapter.notifyDataSetChanged();
	}
	
	// Class ---------------------------------------------------------------------------------------
	
	
	private class ImageLoaderRunnable implements Runnable {
		
		@Override
		public void run () {
			
			Process.setThreadPriority (Process.THREAD_PRIORITY_BACKGROUND);
			
			// The spinner appears only on the first load, before any grid exists.
			if (adapter == null) sendMessage (2002);

			Cursor cursor = null;
			
			// Read from preferences on each run, so a toggle takes effect on the next load.
			int sortByNo = Utils.pref.getInt("imageSortBy", 0);
			
			switch (mode) {
				
				case 0:
					switch (sortByNo) {
						
						case 0: cursor = getContentResolver().query (
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?",
							new String[] {album}, MediaStore.Images.Media.DATE_TAKEN + " DESC"
						); break;
						
						case 1: cursor = getContentResolver().query (
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?",
							new String[] {album}, MediaStore.Images.Media.DATE_TAKEN + " ASC"
						); break;
					}
					break;
				
				case 1:
					switch (sortByNo) {
					
						case 0: cursor = getContentResolver().query (
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection, null, null,
							MediaStore.Images.Media.DATE_TAKEN + " DESC"
						); break;
						
						case 1: cursor = getContentResolver().query (
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection, null, null,
							MediaStore.Images.Media.DATE_TAKEN + " ASC"
						); break;
					}
					break;
			}
			
			// The cursor is null when the query fails or when mode or sort matches no case; this
			// shows the error view.
			if (cursor == null) {
				
				sendMessage (2005);
				return;
			}

			// Rows whose file is missing are skipped, so the list can end up shorter than the
			// cursor count.
			final ArrayList<Image> _images = new ArrayList <> (cursor.getCount());
			if (cursor.moveToFirst()) {

				do {

					// interrupted() clears the flag; returning here posts nothing and leaves the
					// current grid unchanged.
					if (Thread.interrupted()) {
						cursor.close();
						return;
					}

					final long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
					String displayName = cursor.getString(cursor.getColumnIndex(projection[1]));
					final String path = cursor.getString(cursor.getColumnIndex(projection[2]));
					final String album = cursor.getString(cursor.getColumnIndex(projection[3]));

					if (!new File(path).exists())
						continue;

					boolean sel = false;
					// Matching the path against the selection slots keeps check marks across
					// reloads.
					for (int i = 0; i < 10; i++) {

						if (Utils.picImages[i].length() > 0 && Utils.picImages[i].equals(path))
							sel = true;
					}
					
					_images.add(new Image(id, displayName, path, album, sel));

				} while (cursor.moveToNext());
			}
			cursor.close();

			// The images go to the UI thread with 2003, which refills the list the adapter reads.
			Handler h = handler;
			// The field is copied into a local first, because onStop can set it to null on the
			// main thread while this thread runs.
			if (h != null) h.obtainMessage(2003, _images).sendToTarget();
		}
	}
}
