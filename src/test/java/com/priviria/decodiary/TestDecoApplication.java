package com.priviria.decodiary;

import android.graphics.Typeface;

import com.priviria.sync.GoogleDriveUtils;
import com.priviria.sync.SyncActivity;
import com.priviria.utils.Utils;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The app as every test starts it (robolectric.properties). Robolectric keeps the app's classes
 * loaded from one test to the next, so their statics would carry an earlier test's screens,
 * clock and pages; they are set back to what a new process has before the app starts.
 */
public class TestDecoApplication extends DecoApplication {
    @Override
    public void onCreate() {
        Utils.currentView = -1;
        Utils.lockState = true;
        Utils.lockState2 = true;
        Utils.mMemoArray.clear();
        Utils.holidaysName.clear();
        Utils.holidaysDate.clear();
        Utils.koholidaysName.clear();
        Utils.koholidaysDate.clear();
        Utils.downloadList.clear();
        Utils.nativeAds.clear();
        Utils.limit = 1;
        Utils.countSelected = 0;
        Utils.mode = 0;
        Arrays.fill(Utils.picImages, "");
        Arrays.fill(Utils.picAlbums, "");
        Utils.fontSize = 16;
        Utils.appTypeface = Typeface.DEFAULT;
        ReflectionHelpers.setStaticField(Utils.class, "darkPhoto", false);
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
        DecoDiaryActivity.PopActivity = null;
        SyncActivity.mService = null;
        GoogleDriveUtils.mService = null;
        super.onCreate();
    }
}
