/*
 * Opens a new memo filled from an Android share intent, as a subclass of DecoAddActivity.
 * isShareIntent is set before the parent's creation runs, and NewMemo reads the intent after the
 * parent's new-memo setup. Shared subject and text go into the editor. For image shares, the text
 * goes in first, then the images are copied into the photo directory and inserted. Creating the
 * memo sets a preference flag when DecoDiaryActivity.PopActivity is still alive, then closes the
 * activity.
 */
package com.priviria.diary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.lib.bitmap.BitmapResizerFactory;
import com.priviria.lib.bitmap.BitmapUtils;
import com.priviria.lib.CircularLoadingView;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class DecoShareActivity extends DecoAddActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This is set before super.onCreate, so it is already true while the parent's onCreate
		// runs.
		isShareIntent = true;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void NewMemo()
	{
		super.NewMemo();
		receivedShareIntent();
	}
	
	void receivedShareIntent()
	{
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		// Only ACTION_SEND and ACTION_SEND_MULTIPLE with a type are handled. Other types, and
		// text/plain sent with SEND_MULTIPLE, are ignored.
		if (Intent.ACTION_SEND.equals(action) && type != null)
		{
			if ("text/plain".equals(type))
			{
				handleSendText(intent); // Handle text being sent
			}
			else if (type.startsWith("image/"))
			{
				handleSendText(intent);
				handleSendImage(intent); // Handle single image being sent
			}
		}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
		{
			if (type.startsWith("image/"))
			{
				handleSendText(intent);
				handleSendMultipleImages(intent); // Handle multiple images being sent
			}
		}
	}
	
	void handleSendText(Intent intent)
	{
		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		
		// The subject goes on its own line above the text, or alone when there is no text.
		if (!TextUtils.isEmpty(subject))
			sharedText = TextUtils.isEmpty(sharedText) ? subject : subject + '\n' + sharedText;
		
		if (!TextUtils.isEmpty(sharedText))
			editor.insertShareText(sharedText);
	}
	
	void handleSendImage(Intent intent)
	{
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		
		if (imageUri != null)
		{
			PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
			// On API 24 and above, images are decoded and saved in the background by
			// SetPhotoViewNougat. Below that, the URIs go into mSelection for the parent's
			// SetPhotoView.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				ArrayList<Uri> parcelableImages = new ArrayList<>();
				parcelableImages.add(imageUri);
				new SetPhotoViewNougat(loading, parcelableImages).execute();
			}
			else
			{
				mSelection.clear();
				mSelection.add(imageUri);
				new SetPhotoView(loading).execute();
			}
		}
	}
	
	void handleSendMultipleImages(Intent intent)
	{
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		
		if (imageUris != null)
		{
			PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				new SetPhotoViewNougat(loading, imageUris).execute();
			}
			else
			{
				mSelection.clear();
				// At most Utils.PHOTOCOUNT images are taken; doInBackground applies the same cap
				// on the other path.
				int size = Math.min(imageUris.size(), Utils.PHOTOCOUNT);
				
				for (int i = 0; i < size; i++)
				{
					mSelection.add(imageUris.get(i));
				}
				
				new SetPhotoView(loading).execute();
			}
		}
	}
	
	@Override
	protected void CreateMemoAction()
	{
		super.CreateMemoAction();
		
		// The flag is saved only when PopActivity exists and is not finishing.
		if (DecoDiaryActivity.PopActivity != null && !DecoDiaryActivity.PopActivity.isFinishing())
		{
			Utils.savePrefs("SHARED_MEMO", true);
		}
		
		nFinish();
	}
	
	public class SetPhotoViewNougat extends AsyncTaskExecutorService<Uri, Void, ArrayList<String>>
	{
		ArrayList<Uri> imageUris;
		ArrayList<String> imageArray = new ArrayList<>();
		CircularLoadingView loading;
		
		public SetPhotoViewNougat(CircularLoadingView loading, ArrayList<Uri> imageUris)
		{
			this.loading = loading;
			this.imageUris = imageUris;
		}
		
		@Override
		protected void onPreExecute()
		{
			loading.setVisibility(View.VISIBLE);
			loading.startAnim();
		}
		
		@Override
		protected ArrayList<String> doInBackground(Uri uri)
		{
			if (!imageUris.isEmpty())
			{
				int size = Math.min(imageUris.size(), Utils.PHOTOCOUNT);
				
				for (int i = 0; i < size; i++)
				{
					// An image whose bitmap comes back null is skipped, but its index still
					// counts, so file names can have gaps.
					Bitmap bitmap = BitmapResizerFactory.scaleDownBitmap(DecoShareActivity.this, imageUris.get(i), 1600, 1600, Bitmap.Config.RGB_565, false, false);
					if (bitmap != null)
					{
						// The 1-based index keeps names from one batch apart: the third image gets
						// the time followed by "_3.jpg". Only the file name is stored, not the
						// full path.
						String fileName = Utils.getTime() + "_" + (i + 1) + ".jpg";
						String savePath = PathUtils.DIRECTORY_PHOTO + fileName;
						File file = new File(savePath);
						BitmapUtils.saveBitmap(bitmap, file);
						imageArray.add(fileName);
					}
				}
			}
			
			return imageArray;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> imageArray)
		{
			loading.setVisibility(View.GONE);
			loading.stopAnim();
			
			// The editor is called only when at least one image was saved.
			if (!imageArray.isEmpty())
			{
				editor.insertImage(imageArray);
			}
		}
	}
}
