/*
 * Fills the static fields of Utils once per process start: the preferences and their shared
 * editor, the database helper, the device language, the date format, the screen size in pixels and
 * the storage paths.
 */
package com.priviria.decodiary;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.util.Locale;

// Sets up the shared state of Utils before any screen: BaseActivity reads Utils.pref in attachBaseContext.
public class DecoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Utils.pref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        Utils.edit = Utils.pref.edit();
        Utils.db = DecoDBHelper.reInstance(this);
        Utils.language = Locale.getDefault().getLanguage();
        // Date format 4 applies until another value is saved under date_format.
        Utils.dateFormat = Utils.pref.getInt("date_format", 4);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Utils.SCREEN_WIDTH = dm.widthPixels;
        Utils.SCREEN_HEIGHT = dm.heightPixels;
        PathUtils.init(this);
    }
}
