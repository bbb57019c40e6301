/*
 * Holds static state that every screen reads and writes: preferences through pref and edit, the
 * database handle, the lock flags, the memo hand-off list and the picker selection. It also holds
 * stateless helpers for themes, colours, time strings, sizes, animations and deleting memo files.
 * Every savePrefs and preference reader dereferences pref or edit, so these must be set first.
 * callActivityForResult and openGallery clear lockState2 before starting a child screen, so the
 * caller's next onResumeLockState skips the lock once and sets the flag back. setDarkPhoto
 * computes darkPhoto, which lightingColorFilter and photoMaskVisibility then read. clickInterval
 * keeps one timestamp for all callers.
 */
package com.priviria.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.priviria.decodiary.R;
import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.sqlite.table.Memo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * State shared by the screens (prefs, db, lock flags, the picker's selection) and small helpers.
 * DecoApplication sets pref, edit, db, language, dateFormat and the screen size at start.
 */
public class Utils {
    /**
     * Null until set at start; the helpers below that touch preferences throw NullPointerException
     * before that.
     */
    public static SharedPreferences pref;
    public static SharedPreferences.Editor edit;
    public static DecoDBHelper db;

    // 0 timeline, 1 category; -1 until the main screen picks its first page
    public static int currentView = -1;
    // main screen lock: true shows the lock screen on the next resume
    public static boolean lockState = true;
    // the same for the other screens (onResumeLockState); callActivityForResult clears it
    public static boolean lockState2 = true;
    /**
     * onResumeLockState opens the lock screen only when the stored password has exactly this many
     * characters.
     */
    public static int PASSWORD_LENGTH = 4;

    // hand-off list for the memo editor (extra "position" indexes it)
    public static ArrayList<Memo> mMemoArray = new ArrayList<>();

    /**
     * Read once when the class is first loaded; isKoJaLanguage compares against this value, not
     * the live locale.
     */
    public static String language = Locale.getDefault().getLanguage();
    public static int dateFormat = 4;

    /**
     * getDayColor looks the date string up by exact equality in both date lists.
     */
    public static ArrayList<String> holidaysName = new ArrayList<>();
    public static ArrayList<String> holidaysDate = new ArrayList<>();
    public static ArrayList<String> koholidaysName = new ArrayList<>();
    public static ArrayList<String> koholidaysDate = new ArrayList<>();

    // file names GDriveDownload is fetching
    public static List<String> downloadList = new ArrayList<>();
    // native ads of the exit dialog
    public static List<Object> nativeAds = new ArrayList<>();

    // resource names of the plain memo background: colour (R.color) and pattern (R.drawable)
    public static final String COLOR_00C = "color_00c";
    public static final String PATTERN_00C = "pattern_00c";

    // largest number of images taken from a share
    public static final int PHOTOCOUNT = 10;
    public static int SCREEN_WIDTH, SCREEN_HEIGHT;

    // in-app picker (gallery.AlbumActivity / ImageActivity)
    public static int limit = 1, countSelected = 0, mode = 0;
    /**
     * Ten slots, the same count as PHOTOCOUNT.
     */
    public static String[] picImages = {"", "", "", "", "", "", "", "", "", ""};
    public static String[] picAlbums = {"", "", "", "", "", "", "", "", "", ""};

    /**
     * Separate from resizeNote, which reads "note_font" with its own default of 16.
     */
    public static int fontSize = 16;
    public static Typeface appTypeface = Typeface.DEFAULT;

    /**
     * Written only by setDarkPhoto.
     */
    private static boolean darkPhoto = false;
    /**
     * 0 means no click has been accepted yet; clickInterval never stores 0.
     */
    private static long lastClickTime = 0;
    private static final long CLICK_INTERVAL = 500;

    /////////////////////////////////////////
    // prefs
    public static void savePrefs(String key, String value) {
        // apply writes to disk in the background, but pref returns the new value at once.
        edit.putString(key, value).apply();
    }

    public static void savePrefs(String key, int value) {
        edit.putInt(key, value).apply();
    }

    public static void savePrefs(String key, boolean value) {
        edit.putBoolean(key, value).apply();
    }

    public static void savePrefs(String key, float value) {
        edit.putFloat(key, value).apply();
    }

    // The purchase state that inapp.PurchaseHistory stores.
    public static boolean isPremium() {
        return pref.getBoolean("remove_ads_2020_06", false);
    }

    // No setting of the app turns the favourites-first order on.
    public static boolean isFavorite() {
        return false;
    }

    public static boolean isKoJaLanguage() {
        return "ko".equals(language) || "ja".equals(language);
    }

    public static String[] getUrlStyleSplit() {
        // The default splits on the bar character into three parts: "#0EC8CF", "1", "1".
        return pref.getString("urlStyle", "#0EC8CF\u20151\u20151").split("\u2015");
    }

    public static float getFontScale() {
        // The stored scale is used only while enable_fontScale is on, which is the default;
        // otherwise the result is 1.
        return pref.getBoolean("enable_fontScale", true) ? pref.getFloat("fontScale", 1f) : 1f;
    }

    // preview text size of the lists: the note font size, a bit smaller, less `reduce` sp
    public static float resizeNote(float reduce) {
        // Example: with note_font 16 and reduce 2, the result is 16 * 0.875 - 2 = 12.
        return pref.getInt("note_font", 16) * 0.875f - reduce;
    }

    /////////////////////////////////////////
    // screens
    public static void callActivityForResult(Activity a, Intent i, int code) {
        // Clearing the flag before the start means the caller's next resume skips the lock once.
        lockState2 = false;
        a.startActivityForResult(i, code);
        a.overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
    }

    /**
     * The lock screen for the screens other than the main one. With LOGIN_CHECK_ONE the lock was
     * shown once at the launch already.
     */
    public static void onResumeLockState(Activity a) {
        boolean rSwitch = pref.getBoolean("LOGIN_CHECKBOX", false);
        boolean rOne = pref.getBoolean("LOGIN_CHECK_ONE", false);
        String password = pref.getString("RESULT_PASSWORD", "");

        // Does nothing when the lock is off, or when LOGIN_CHECK_ONE limits the lock to launch.
        if (rSwitch && !rOne) {
            if (lockState2) {
                // An empty password, or one of any other length, shows no lock.
                if (password.length() == PASSWORD_LENGTH) {
                    Intent intent = new Intent().setClassName(a, "com.priviria.decodiary.LoginActivity");
                    intent.putExtra("password", password);
                    intent.putExtra("btn_mode", 2);
                    a.startActivity(intent);
                    a.overridePendingTransition(R.anim.slide_up_pager, R.anim.hold);
                }
            } else {
                // A skipped lock sets the flag back, so the following resume locks again.
                lockState2 = true;
            }
        }
    }

    // false while the last accepted click is less than CLICK_INTERVAL ms ago
    public static boolean clickInterval() {
        long now = SystemClock.elapsedRealtime();
        // A rejected click does not move lastClickTime. Example: accepted at 1000 ms, a click at
        // 1300 is refused and one at 1500 is accepted. If the clock reads earlier than the stored
        // time, the click is accepted.
        if (lastClickTime != 0 && now >= lastClickTime && now - lastClickTime < CLICK_INTERVAL) return false;
        // 0 is kept to mean "no click yet", so a reading of 0 is stored as 1.
        lastClickTime = now == 0 ? 1 : now;
        return true;
    }

    public static boolean isValidActivity(Context c) {
        // A context that is not an Activity, such as the application, always gives false.
        if (!(c instanceof Activity)) return false;
        Activity a = (Activity) c;
        return !a.isFinishing() && !a.isDestroyed();
    }

    /**
     * The in-app picker: mode is how many images may be picked (1 = one). The picks come back with
     * request 3002 as file Uris under "extra.SELECTION".
     */
    public static void openGallery(Activity a, int mode) {
        // The picker is started by class name. Its "limit" extra gets this method's mode argument,
        // while its own "mode" extra is always 0.
        Intent i = new Intent().setClassName(a, "com.priviria.gallery.AlbumActivity");
        i.putExtra("limit", mode);
        i.putExtra("mode", 0);
        // Clears the lock flag for the same reason as callActivityForResult.
        lockState2 = false;
        a.startActivityForResult(i, 3002);
        a.overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
    }

    public static Uri getFileUri(Context c, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths set up
        // for this authority.
        return FileProvider.getUriForFile(c, "com.priviria.decodiary.provider", file);
    }

    public static void goAppsPage(Context c) {
        String packageName = c.getPackageName();
        try {
            // The store app's market scheme is tried first; without an app that handles it, the
            // web page is opened. A failure of that second start is not caught.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void sendEmail(Activity a) {
        String version = "";
        try {
            // If the lookup fails, the subject carries an empty version.
            PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignored) {
        }
        // SENDTO with a bare mailto: targets only email apps and leaves the recipient empty.
        // Without such an app nothing happens.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.app_name) + " " + version);
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE);
        try {
            a.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /////////////////////////////////////////
    // toast
    public static void showToast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ShowToast(Context c, String msg) {
        showToast(c, msg);
    }

    public static void SnackBarStyle(Context c, Snackbar snackbar) {
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(c, R.color.black_01));
        // The id lookup is guarded because findViewById may return null.
        TextView text = view.findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) text.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(ContextCompat.getColor(c, R.color.colorAccent));
    }

    /////////////////////////////////////////
    // theme
    public static void applyTheme() {
        // THEME_SYSTEM wins over THEME_DARK; with neither set, the light theme is used.
        if (pref.getBoolean("THEME_SYSTEM", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if (pref.getBoolean("THEME_DARK", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    public static boolean isDarkTheme(Context c) {
        // Reads the current configuration, so it reports the night mode that is actually in
        // effect, not the preference.
        int night = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void darkThemeNavigationBarColor(Activity a) {
        navigationBarColor(a, a.getWindow());
    }

    public static void darkThemeNavigationBarColor(Dialog d) {
        navigationBarColor(d.getContext(), d.getWindow());
    }

    private static void navigationBarColor(Context c, Window window) {
        if (window == null) return;
        // getWindow can be null, for example for a dialog that has no window yet; nothing is
        // changed then.
        window.setNavigationBarColor(isDarkTheme(c) ? Color.BLACK : ContextCompat.getColor(c, R.color.white_background));
    }

    // isDark: a dark bar with light icons; otherwise dark icons on a light bar
    public static void customStatusBarColor(Dialog d, int colorRes, boolean isDark) {
        Window window = d.getWindow();
        if (window == null) return;
        window.setStatusBarColor(ContextCompat.getColor(d.getContext(), colorRes));
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // In the dark theme the light-status-bar flag is always cleared, whatever isDark is.
        if (isDark || isDarkTheme(d.getContext())) flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    // photos are dimmed in the dark theme when THEME_PHOTOS is on
    public static void setDarkPhoto(Context c) {
        darkPhoto = isDarkTheme(c) && pref.getBoolean("THEME_PHOTOS", false);
    }

    public static void lightingColorFilter(ImageView iv) {
        // Each colour channel is multiplied by 0xAA/0xFF (about 0.67) and nothing is added, which
        // darkens the photo.
        if (darkPhoto) iv.setColorFilter(new LightingColorFilter(0xFFAAAAAA, 0x00000000));
        else iv.clearColorFilter();
    }

    public static void photoMaskVisibility(View mask) {
        if (mask != null) mask.setVisibility(darkPhoto ? View.VISIBLE : View.GONE);
    }

    // memo background colours are painted unless the dark theme is on without THEME_BGCOLOR
    public static boolean isBgColor(Context c) {
        // The light theme always paints colours; the dark theme paints them only with
        // THEME_BGCOLOR on.
        return !isDarkTheme(c) || pref.getBoolean("THEME_BGCOLOR", false);
    }

    /**
     * A time view / checklist colour as "#RRGGBB": a hex value is kept, a colour resource name is
     * looked up, anything else gives the default time colour.
     */
    public static String getTimeViewColor(Context c, String color) {
        // parseColor only validates the text. A valid value is returned as given, so "#AARRGGBB"
        // keeps its alpha; an invalid one falls through to the default.
        if (color != null && color.startsWith("#")) {
            try {
                Color.parseColor(color);
                return color;
            } catch (IllegalArgumentException ignored) {
            }
        } else if (color != null && !color.isEmpty()) {
            // getIdentifier returns 0 for an unknown name. A found colour goes through getHex,
            // which drops its alpha.
            int id = c.getResources().getIdentifier(color, "color", c.getPackageName());
            if (id != 0) return getHex(ContextCompat.getColor(c, id));
        }
        return "#E47DF9";
    }

    // Sunday and holidays red, Saturday blue, other days grey; date "yyyy-MM-dd"
    public static int getDayColor(Context c, String date) {
        int colorRes = R.color.day_weekday;
        try {
            // A null or malformed date is caught and gives the weekday colour. Holidays count only
            // while cal_holiday is on.
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            int week = cal.get(Calendar.DAY_OF_WEEK);
            boolean holiday = pref.getBoolean("cal_holiday", false)
                    && (koholidaysDate.contains(date) || holidaysDate.contains(date));
            // The Sunday and holiday check comes first, so a Saturday holiday is red.
            if (week == Calendar.SUNDAY || holiday) colorRes = R.color.day_sunday;
            else if (week == Calendar.SATURDAY) colorRes = R.color.day_saturday;
        } catch (Exception ignored) {
        }
        return ContextCompat.getColor(c, colorRes);
    }

    /////////////////////////////////////////
    // strings
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static String doubleString(int n) {
        // Only 0 to 9 are padded: 7 gives "07", 12 gives "12", and -5 gives "-5".
        return n < 10 && n >= 0 ? "0" + n : String.valueOf(n);
    }

    public static String doubleString(String s) {
        // Only one-character strings are padded; "" stays "" and null throws.
        return s.length() == 1 ? "0" + s : s;
    }

    // time stamp for file names
    public static String getTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public static String getHex(int color) {
        // Masking drops the alpha byte: 0xFF0EC8CF gives "#0EC8CF".
        return "#" + String.format("%06X", (0xFFFFFF & color));
    }

    // "HH:mm" -> "hh:mm am|pm" (midnight stays "00", noon is "12 pm")
    public static String convert12hour(String time) {
        String[] hm = time.trim().split(":");
        int h = Integer.parseInt(hm[0]);
        // Hours 0 to 11 are am. "00:15" gives "00:15 am", "12:30" gives "12:30 pm" (12 is not
        // reduced), and "13:05" gives "01:05 pm".
        String ampm = h < 12 ? "am" : "pm";
        if (h > 12) h -= 12;
        return doubleString(h) + ":" + hm[1] + " " + ampm;
    }

    // "hh:mm am|pm" -> "HH:mm"
    public static String convert24hour(String time) {
        // Splits on whitespace. Without an am or pm part, the hour is kept. "12:10 am" gives
        // "00:10", "1:05 pm" gives "13:05", and "7:00" gives "07:00". Minutes are copied as text.
        String[] split = time.trim().split("\\s+");
        String[] hm = split[0].split(":");
        int h = Integer.parseInt(hm[0]);
        if (split.length > 1) {
            boolean pm = split[1].equalsIgnoreCase("pm");
            if (pm && h < 12) h += 12;
            else if (!pm && h == 12) h = 0;
        }
        return doubleString(h) + ":" + hm[1];
    }

    /////////////////////////////////////////
    // sizes
    public static int dp2px(float dp) {
        // Uses the system display metrics, not a context's, so app-level density overrides are not
        // seen.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int sp2px(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int getStatusBarHeight(Context c) {
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no such dimension.
        return id > 0 ? c.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getActionBarHeight(Context c) {
        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, 56 dp is used.
        if (c.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, c.getResources().getDisplayMetrics());
        return dp2px(56);
    }

    public static void setListCardViewSize(CardView cardView, int wDp, int hDp) {
        // Needs layout params already set on the card; otherwise getLayoutParams is null and this
        // throws.
        cardView.getLayoutParams().width = dp2px(wDp);
        cardView.getLayoutParams().height = dp2px(hDp);
        cardView.requestLayout();
    }

    public static void setTextViewDrawableColor(Context c, TextView textView, int colorRes) {
        int color = ContextCompat.getColor(c, colorRes);
        for (Drawable d : textView.getCompoundDrawablesRelative()) {
            // mutate gives this view its own drawable state, so other views that share the
            // drawable are not tinted.
            if (d != null) d.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /////////////////////////////////////////
    // images
    public static void setImageGlide(RequestManager glide, ImageView iv, String path, int errorRes) {
        // Crops to fill the view and shows errorRes when the load fails.
        glide.load(path).apply(new RequestOptions().centerCrop().error(errorRes)).into(iv);
    }

    public static void setImageGlide(RequestManager glide, ImageView iv, int res, int errorRes) {
        glide.load(res).apply(new RequestOptions().centerCrop().error(errorRes)).into(iv);
    }

    public static void emptyImageView(ImageView iv) {
        iv.setImageDrawable(null);
        iv.clearColorFilter();
    }

    /////////////////////////////////////////
    // animations
    public static void playLayoutAnimation(Context c, RecyclerView recyclerView, int mode) {
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(c, R.anim.anim_layout_fall_down);
        recyclerView.setLayoutAnimation(controller);
        // Rebinding the adapter makes the new layout animation run on fresh item views.
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    public static void playAnimateButton(View v) {
        // Cancelling first stops a running animation from overriding the reset scale.
        v.animate().cancel();
        v.setScaleX(0.85f);
        v.setScaleY(0.85f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    public static void crossFadeAnimation(final View show, final View hide, long duration) {
        fadeInAnimation(show, duration);
        fadeOutAnimation(hide, duration);
    }

    public static void fadeInAnimation(final View v, long duration) {
        v.animate().cancel();
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        // Starts from alpha 0 so each call fades in fully; setListener(null) clears any listener a
        // previous animate left on the view.
        v.animate().alpha(1f).setDuration(duration).setListener(null).start();
    }

    public static void fadeOutAnimation(final View v, long duration) {
        v.animate().cancel();
        v.animate().alpha(0f).setDuration(duration).withEndAction(() -> {
            v.setVisibility(View.GONE);
            // Alpha is restored once the view is gone, so a later plain VISIBLE shows it fully
            // opaque.
            v.setAlpha(1f);
        }).start();
    }

    /////////////////////////////////////////
    // files
    // the memo's photos (and video thumbnails), videos and recordings
    public static void deleteMemoFiles(Memo memo) {
        // Photos are found by name under DIRECTORY_PHOTO; videos and recordings are deleted by the
        // paths taken from the HTML. A missing file is skipped, because DeleteFile just returns
        // false.
        String html = memo.getHtml();
        for (String name : HtmlUtils.getImageNameFromHtml(html))
            PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + name);
        for (String path : HtmlUtils.getVideoPathFromHtml(html))
            PathUtils.DeleteFile(path);
        for (String path : HtmlUtils.getAudioPathFromHtml(html))
            PathUtils.DeleteFile(path);
    }
}
