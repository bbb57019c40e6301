/*
 * Runs the settings screen: it loads stored preferences into SettingsLayout rows, turns row clicks
 * into switch toggles or dialogs, and writes each change straight back through Utils.savePrefs.
 * Values read when the screen opens are kept in the old* fields and compared on exit by nFinish.
 * Depending on what changed, nFinish either recreates the main activity or returns a result intent
 * that flags each change. Items that need a permission record which item asked, in
 * requestWriteCode or requestAccountCode, so onRequestPermissionsResult can replay that click once
 * the permission is granted. Holiday calendars are fetched from the Google Calendar API on a
 * background task and saved per country. Storage cleanup deletes media files that no database row
 * names.
 */
package com.priviria.nav;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.widget.NestedScrollView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.LoginActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.CustomDialog;
import com.priviria.dialog.FontScaleDialog;
import com.priviria.dialog.FontSizeDialog;
import com.priviria.dialog.ImageQualityDialog;
import com.priviria.dialog.ImageScaleDialog;
import com.priviria.dialog.InfoAppsOneDialog;
import com.priviria.dialog.RadioDialog;
import com.priviria.dialog.SettingsHolidayDialog;
import com.priviria.dialog.TextColorDialog;
import com.priviria.dialog.sfolderdialog.SFolderDialog;
import com.priviria.export.ImportSummaryDialog;
import com.priviria.export.SettingsExportDialog;
import com.priviria.export.SettingsImportDialog;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.inapp.BillingActivity;
import com.priviria.lib.SwitchButton;
import com.priviria.lib.textspan.CenteredImageSpan;
import com.priviria.print.SettingsPDFDialog;
import com.priviria.print.SummaryPDFAdapter;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.sync.GoogleDriveUtils;
import com.priviria.sync.NetworkUtils;
import com.priviria.sync.RestoreCleanGDrive;
import com.priviria.sync.RestoreDbDialog;
import com.priviria.sync.RestoreStorage;
import com.priviria.sync.RestoreSyncGDrive;
import com.priviria.sync.SyncActivity;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.PermissionUtils;
import com.priviria.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.StandInApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.StandInAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * mAccountName, mService, mSnackBar, baseContext, launchGooglePicker and ShowSnackBarPlayService
 * are used here without being declared, so they are inherited. mAccountName and mService are also
 * read by nFinish to decide whether the main activity must be rebuilt.
 */
public class SettingsActivity extends SyncActivity {
  
  /**
   * Created by cleanStoragePhoto and dismissed by dismissClickListener and
   * cleanFilesClickListener, so those listeners assume cleanStoragePhoto has already shown the
   * dialog.
   */
  private CustomDialog mCustomDialog;
  /**
   * Holds the folder picker between showSFolderDialog and the two listeners that read its
   * selection and dismiss it.
   */
  private SFolderDialog sDialog;
  private RadioDialog mRadioDialog;
  private SettingsHolidayDialog holidayDialog;
  private TextView url_preview;
  private ImageView img_url_color;
  /**
   * These three boxes mirror the second and third parts of the urlStyle preference; setUrlSummary
   * sets them on load and the url_* click cases flip them.
   */
  private CheckBox check_url_underline, check_url_bold, check_url_italic;
  
  /**
   * Rows whose state is a stored boolean or a summary line; each id here must match a case in
   * setSwitchListener or settingsItemClick to do anything.
   */
  private SettingsLayout sync_account, sync_useData, sync_date, login_pw, login_fp, login_once,
    gallery_image, gallery_camera, timestamp_start, timestamp_auto, timestamp_24, image_quality, image_scale,
    login_photo, todo_bottom, cal_holiday, theme_dark, theme_photo, theme_bgColor, theme_system;
  
  private SettingsLayout font_scale, note_font, note_folder, note_rich, note_btn, note_double_tab, note_ask, note_delete;
  private FrameLayout buy_point;
  private NestedScrollView scrollView;
  /**
   * isOnlyUnChecked is raised by one theme switch just before it unchecks the other, so the
   * listener run that follows returns at once without saving or changing night mode again. The
   * old* flags are snapshots taken in defaultData and compared in nFinish.
   */
  private boolean isOnlyUnChecked, oldTimestamp24, oldHoliday, oldEnableFontScale, oldDarkPhoto;
  /**
   * sFolderId -1 means no default folder. oldDateFormat 4 and oldFontSize 16 use the same defaults
   * as the later pref reads, so an unset key never counts as a change on exit.
   */
  private int oldDateFormat = 4, sFolderId = - 1, oldFontSize = 16;
  private float oldFontScale = 1f;
  /**
   * Three parts joined by U+2015: a colour string for Color.parseColor, an underline flag, and a
   * bold/italic number. The default therefore means colour #0EC8CF, underline on and bold only
   * (setUrlSummary case 1).
   */
  private String oldUrlStyle = "#0EC8CF\u20151\u20151";
  
  /**
   * Read-only Calendar scope; the background task only lists events, so no write access is
   * requested.
   */
  private static final String[] SCOPES = { "https://www.googleapis.com/auth/calendar.readonly" };
  /**
   * Request codes matched in onActivityResult; the other codes used by this screen (21, 25, 102,
   * 8002, 10000) appear there as literals.
   */
  private static final int REQUEST_ACCOUNT_PICKER_CAL = 1000, REQUEST_AUTHORIZATION = 1001,
    REQUEST_GOOGLE_PLAY_SERVICES = 1002, REQUEST_INIT_PASSWORD = 1003,
    REQUEST_INIT_FINGERPRINT = 1004, REQUEST_SAF_SCOPED_STORAGE = 1006;
  
  /**
   * Built in googleCalendar. refreshResults and the REQUEST_ACCOUNT_PICKER_CAL result both use it,
   * so googleCalendar has to run before either of them.
   */
  private GoogleAccountCredential mCredential;
  /**
   * callActivity makes the next onResume skip the lock check once, after the feedback email app is
   * opened. isRefresh is set when this screen was rebuilt after a theme change. isImportSuccessful
   * and isPurchases are passed back in the result intent.
   */
  private boolean callActivity, isRefresh, isImportSuccessful, isPurchases;
  
  private SettingsLayout date_format, default_view, start_week;

  /**
   * Remember which item asked for the account or storage permission, so onRequestPermissionsResult
   * knows which row to click again once access is granted.
   */
  private int requestAccountCode = 1, requestWriteCode = 1;
  
  /**
   * Orphan file names filled by cleanStoragePhoto and deleted by cleanFilesClickListener. They
   * stay null until the first cleanup scan, so the delete listener relies on that scan having run.
   */
  private ArrayList<String> imageFiles, audioFiles;
  private ArrayList<String> videoFiles = new ArrayList<>();
  /**
   * oldAccountName stays null unless defaultData loaded a stored account, and nFinish compares
   * against it only when it is non-null. oldCountry is the CountryList value at open.
   */
  private String oldAccountName = null, oldCountry = "Holiday";
  
  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_activity);
    
    // Must run after setContentView, because it looks up the scroll view it restores.
    changeTheme();
    findViews();
    initToolbar();
    initBuyPoint();
    initVersion();
    // Needs every view that findViews looked up; each row is read from a field set there.
    defaultData();
    // Listeners are attached only after defaultData has set the initial states, so loading cannot
    // reach the save or night-mode code in the switch listener.
    setupSwitchButton();
    setDisableItems();
    backPressedCallback();
  }
  
  /**
   * settings_scrollY is written by the theme switches just before they change night mode. A
   * non-zero value on create restores that position and is reset to 0, so a later normal open
   * starts at the top. isRefresh then makes nFinish recreate the main activity. A saved position
   * of exactly 0 is treated the same as none.
   */
  private void changeTheme () {
    scrollView = findViewById(R.id.settings_scrollView);
    
    int scrollY = Utils.pref.getInt("settings_scrollY", 0);
    if (scrollY != 0) {
      scrollView.scrollTo(0, scrollY);
      
      Utils.savePrefs("settings_scrollY", 0);
      isRefresh = true;
    }
  }
  
  private void findViews () {
    buy_point = findViewById(R.id.buy_point_layout);
    sync_account = findViewById(R.id.sync_account);
    sync_useData = findViewById(R.id.sync_usedata);
    sync_date = findViewById(R.id.sync_date);
    font_scale = findViewById(R.id.font_scale);
    note_font = findViewById(R.id.note_font);
    note_folder = findViewById(R.id.note_folder);
    timestamp_start = findViewById(R.id.note_timestamp);
    timestamp_auto = findViewById(R.id.note_timestamp_auto);
    timestamp_24 = findViewById(R.id.note_timestamp_24);
    note_rich = findViewById(R.id.note_rich);
    note_btn = findViewById(R.id.note_btn);
    note_double_tab = findViewById(R.id.note_double_tab);
    note_ask = findViewById(R.id.note_ask);
    note_delete = findViewById(R.id.note_delete);
    url_preview = findViewById(R.id.url_preview);
    img_url_color = findViewById(R.id.img_url_color);
    check_url_underline = findViewById(R.id.check_url_underline);
    check_url_bold = findViewById(R.id.check_url_bold);
    check_url_italic = findViewById(R.id.check_url_italic);
    login_pw = findViewById(R.id.login_pw);
    login_fp = findViewById(R.id.login_fp);
    login_once = findViewById(R.id.login_once);
    login_photo = findViewById(R.id.login_photo);
    date_format = findViewById(R.id.date_format);
    cal_holiday = findViewById(R.id.calendar_holiday);
    gallery_image = findViewById(R.id.gallery_image);
    gallery_camera = findViewById(R.id.gallery_camera);
    image_quality = findViewById(R.id.image_quality);
    image_scale = findViewById(R.id.image_scale);
    start_week = findViewById(R.id.start_week);
    todo_bottom = findViewById(R.id.todo_bottom);
    theme_system = findViewById(R.id.theme_system);
    theme_dark = findViewById(R.id.theme_dark);
    theme_bgColor = findViewById(R.id.theme_bgColor);
    theme_photo = findViewById(R.id.theme_photo);
    default_view = findViewById(R.id.default_view);

  }
  
  private void initToolbar () {
    TextView toolbar_title = findViewById(R.id.toolbar_title);
    toolbar_title.setText(getString(R.string.title_11));
    
    ImageView close = findViewById(R.id.toolbar_close);
    close.setImageResource(R.drawable.ic_action_back);
    // The toolbar back icon goes through nFinish, the same path as the system back button, so the
    // result or refresh logic runs either way.
    close.setOnClickListener(v -> nFinish());
    
    ImageView shop = findViewById(R.id.toolbar_menu);
    shop.setImageResource(R.drawable.ic_action_shop);
    shop.setVisibility(View.VISIBLE);
    // The shop icon reuses the toolbar menu slot, which is made visible here and given a right
    // margin of dimen_10.
    shop.setOnClickListener(v -> new InfoAppsOneDialog(this).show());
    
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)shop.getLayoutParams();
    layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_10);
    shop.setLayoutParams(layoutParams);
  }
  
  /**
   * Premium users never see the buy row. For others, a tap opens BillingActivity with code 10000,
   * and a RESULT_OK for that code sets isPurchases.
   */
  private void initBuyPoint () {
    if ( Utils.isPremium()) {
      buy_point.setVisibility(View.GONE);
    }
    else {
      buy_point.setOnClickListener(v -> {
        Intent intent = new Intent(this, BillingActivity.class);
        Utils.callActivityForResult(this, intent, 10000);
      });
    }
  }
  
  private void initVersion () {
    TextView version = findViewById(R.id.pop_version);
    // getVersionName returns an empty string when the package lookup fails, so the line then shows
    // only the label.
    version.setText(getString(R.string.setting_13) + getVersionName());
  }
  
  /**
   * Each switch is loaded with the same key and default its listener writes. Summaries are
   * replaced only when a key is present, so unset keys keep the layout's own text.
   */
  private void defaultData () {
    // The stored account name is shown only while GET_ACCOUNTS is granted; otherwise the row shows
    // the setting_34 string and mAccountName stays as inherited.
    if (PermissionUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS)) {
      mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);
      if ( ! TextUtils.isEmpty(mAccountName)) {
        sync_account.setSummary(mAccountName);
        // Snapshot used by nFinish: if the sync account changes during this visit, the main
        // activity is recreated.
        oldAccountName = mAccountName;
      }
    }
    else {
      sync_account.setSummary(getString(R.string.setting_34));
    }
    
    initSwitchData("SYNC_USE_DATA", false, sync_useData);
    settingsSyncDate();
    
    initSwitchData("enable_fontScale", true, font_scale);
    initSwitchData("note_timestamp", true, timestamp_start);
    initSwitchData("note_timestamp_auto", false, timestamp_auto);
    initSwitchData("note_timestamp_24", false, timestamp_24);
    // Snapshot taken after loading, compared with the live switch in nFinish to set
    // isUpdateTimestamp24.
    oldTimestamp24 = timestamp_24.isChecked();
    
    initSwitchData("note_rich", false, note_rich);
    initSwitchData("note_btn", false, note_btn);
    initSwitchData("note_double_tab", true, note_double_tab);
    initSwitchData("note_ask", false, note_ask);
    initSwitchData("note_delete", false, note_delete);
    
    initSwitchData("LOGIN_CHECKBOX", false, login_pw);
    initSwitchData("LOGIN_FINGERPRINT", false, login_fp);
    initSwitchData("LOGIN_CHECK_ONE", false, login_once);
    initSwitchData("login_photo", false, login_photo);
    
    initSwitchData("cal_holiday", false, cal_holiday);
    // Snapshot of the holiday switch, compared in nFinish to set isUpdateHoliday.
    oldHoliday = cal_holiday.isChecked();
    
    initSwitchData("gallery_image", false, gallery_image);
    initSwitchData("gallery_camera", false, gallery_camera);

    // Quality and scale summaries are built only from stored values; the defaults 60 and 0.5 match
    // the reads in settingsItemClick.
    if (Utils.pref.contains("imageQuality")) {
      int quality = Utils.pref.getInt("imageQuality", 60);
      image_quality.setSummary(getImageQualitySummary(quality));
    }
    
    if (Utils.pref.contains("imageScale")) {
      float scale = Utils.pref.getFloat("imageScale", 0.5f);
      image_scale.setSummary(getImageScaleSummary(scale));
    }


    
    initSwitchData("THEME_DARK", false, theme_dark);
    initSwitchData("THEME_BGCOLOR", false, theme_bgColor);
    initSwitchData("THEME_PHOTOS", false, theme_photo);
    // Snapshot of the photo theme switch for the isUpdateDarkPhoto flag.
    oldDarkPhoto = theme_photo.isChecked();

    
    // oldFontScale keeps 1f unless a value is stored. nFinish compares the same key with the same
    // default, so an unset key never triggers a refresh.
    if (Utils.pref.contains("fontScale")) {
      oldFontScale = Utils.pref.getFloat("fontScale", 1f);
      font_scale.setSummary(getNoteFontScaleSummary(oldFontScale));
    }
    
    if (Utils.pref.contains("note_font")) {
      oldFontSize = Utils.pref.getInt("note_font", 16);
      note_font.setSummary(getNoteFontSizeSummary(oldFontSize));
    }
    
    if (Utils.pref.contains("urlStyle")) {
      oldUrlStyle = Utils.pref.getString("urlStyle", "#0EC8CF\u20151\u20151");
    }
    // Always applied, so the colour tint, check boxes and preview text match the saved or default
    // style even on a first open.
    setUrlSummary(oldUrlStyle);
    
    if (Utils.pref.contains("note_folderId")) {
      sFolderId = Utils.pref.getInt("note_folderId", -1);
      // A stored -1 means no default folder, so the row keeps its layout text.
      if (sFolderId != -1) {
        note_folder.setSummary(getNoteFolderSummary(sFolderId));
      }
    }
    
    if (Utils.pref.contains("default_view")) {
      int d_view = Utils.pref.getInt("default_view", 1);
      default_view.setSummary(getPageSummary(d_view));
    }
    
    // For Korean or Japanese the date format row is hidden and oldDateFormat stays 4; nFinish also
    // skips the date format check for these languages.
    if (Utils.isKoJaLanguage()) {
      date_format.setVisibility(View.GONE);
    }
    else {
      // Read before the contains check, so the snapshot holds the default 4 even when no format
      // was ever saved.
      oldDateFormat = Utils.pref.getInt("date_format", 4);
      if (Utils.pref.contains("date_format")) {
        date_format.setSummary(getDateFormatSummary(oldDateFormat));
      }
    }

    // The follow-system option exists only from Android P. On older versions the row is hidden,
    // and the theme_dark listener checks that visibility before touching it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      initSwitchData("THEME_SYSTEM", false, theme_system);
    }
    else {
      theme_system.setVisibility(View.GONE);
    }
    
    // Snapshots for nFinish: a change in either the font scale switch or CountryList is detected
    // on exit.
    oldEnableFontScale = Utils.pref.getBoolean("enable_fontScale", true);
    oldCountry = Utils.pref.getString("CountryList", "Holiday");
    
    // A long press opens RestoreStorage directly with the scoped-storage code, skipping the backup
    // directory check that a normal click does.
    findViewById(R.id.restore_storage).setOnLongClickListener(v -> {
      Intent intent = new Intent(this, RestoreStorage.class);
      Utils.callActivityForResult(this, intent, REQUEST_SAF_SCOPED_STORAGE);
      
      return true;
    });
    
    if (Utils.pref.contains("FirstDayOfWeek")) {
      int week = Utils.pref.getInt("FirstDayOfWeek", Calendar.SUNDAY);
      start_week.setSummary(getWeekSummary(week));
    }
    
    if (Utils.isPremium()) {
      initSwitchData("todo_bottom", false, todo_bottom);
    }




  }
  
  /**
   * Copies one stored boolean into a row. Nothing is written back here, because setupSwitchButton
   * has not attached listeners yet.
   */
  private void initSwitchData (String key, boolean defaultValue, SettingsLayout settingsLayout) {
    boolean checked = Utils.pref.getBoolean(key, defaultValue);
    settingsLayout.setChecked(checked);
  }
  
  private void setupSwitchButton () {
    ViewGroup[] switchArray = {
      sync_useData, login_pw, login_fp, login_once, login_photo,
      font_scale, note_rich, note_btn, note_double_tab, note_ask, note_delete,
      timestamp_start, timestamp_auto, timestamp_24, cal_holiday,
      gallery_image, gallery_camera, todo_bottom,
      theme_system, theme_dark, theme_bgColor, theme_photo
    };
    for (ViewGroup group : switchArray) {
      setSwitchListener(group);
    }
  }
  
  /**
   * Walks the row's views recursively and attaches one listener to each SwitchButton it finds. The
   * listener identifies the row by the id of the parent of the group that directly holds the
   * switch. That matches a case only when the switch sits in a child layout of the settings row,
   * one level below it.
   */
  private void setSwitchListener (ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View view = group.getChildAt(i);
      if (view instanceof SwitchButton) {
        SwitchButton s = (SwitchButton)view;
        s.setDisableTouch(true);
        s.setOnCheckedChangeListener((buttonView, isChecked) -> {
          // For a row whose switch is nested one level down, group is that inner layout and its
          // parent is the row, e.g. R.id.note_rich.
          int id = ((ViewGroup)group.getParent()).getId();
          switch (id) {
            // Most cases just persist the new state under the key defaultData reads. A key
            // mismatch would let the switch work but not survive a reopen.
            case R.id.sync_usedata:
              Utils.savePrefs("SYNC_USE_DATA", isChecked);
              break;

            case R.id.login_pw:
              Utils.savePrefs("LOGIN_CHECKBOX", isChecked);
              break;
            case R.id.login_fp:
              Utils.savePrefs("LOGIN_FINGERPRINT", isChecked);
              break;
            case R.id.login_once:
              Utils.savePrefs("LOGIN_CHECK_ONE", isChecked);
              break;
            case R.id.login_photo:
              Utils.savePrefs("login_photo", isChecked);
              break;
              
            case R.id.font_scale:
              Utils.savePrefs("enable_fontScale", isChecked);
              break;
              
            case R.id.note_rich:
              Utils.savePrefs("note_rich", isChecked);
              break;
              
            case R.id.note_btn:
              Utils.savePrefs("note_btn", isChecked);
              break;
              
            case R.id.note_double_tab:
              Utils.savePrefs("note_double_tab", isChecked);
              break;


            case R.id.note_ask:

              Utils.savePrefs("note_ask", isChecked);
              break;
            case R.id.note_delete:

              Utils.savePrefs("note_delete", isChecked);
              break;
              

            case R.id.note_timestamp:
              Utils.savePrefs("note_timestamp", isChecked);
              break;
            case R.id.note_timestamp_auto:
              Utils.savePrefs("note_timestamp_auto", isChecked);
              break;
            case R.id.note_timestamp_24:
              Utils.savePrefs("note_timestamp_24", isChecked);
              break;
              
            case R.id.calendar_holiday:
              Utils.savePrefs("cal_holiday", isChecked);
              break;
            case R.id.gallery_image:
              Utils.savePrefs("gallery_image", isChecked);
              break;
            case R.id.gallery_camera:
              Utils.savePrefs("gallery_camera", isChecked);
              break;

            case R.id.todo_bottom:
              Utils.savePrefs("todo_bottom", isChecked);
              break;

            // Turning follow-system on clears the dark switch and its stored flag, then sets
            // MODE_NIGHT_FOLLOW_SYSTEM. Turning it off sets MODE_NIGHT_NO.
            case R.id.theme_system:
              // Skip the callback triggered by unchecking this switch from the dark theme switch
              if (isOnlyUnChecked) {
                isOnlyUnChecked = false;
                return;
              }

              Utils.savePrefs("THEME_SYSTEM", isChecked);

              // Saved before night mode changes, so changeTheme can restore the position and set
              // isRefresh when the screen comes back.
              Utils.savePrefs("settings_scrollY", scrollView.getScrollY());

              if (isChecked) {
                if (theme_dark.isChecked()) {
                  // Raised before unchecking theme_dark, so the theme_dark case that follows
                  // returns early instead of saving THEME_DARK or setting night mode again.
                  isOnlyUnChecked = true;
                  theme_dark.setChecked(false);
                  Utils.savePrefs("THEME_DARK", false);
                }
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
              }
              else {
                // Unchecking follow-system always falls back to light mode; the dark switch is not
                // consulted here.
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
              }
              break;

            // Dark on means MODE_NIGHT_YES and off means MODE_NIGHT_NO. When dark is turned on, a
            // checked follow-system switch is cleared first, using the same flag as above.
            case R.id.theme_dark:
              // Skip the callback triggered by unchecking this switch from the system theme switch
              if (isOnlyUnChecked) {
                isOnlyUnChecked = false;
                return;
              }

              Utils.savePrefs("THEME_DARK", isChecked);

              // The visibility test keeps this off for versions before P, where the follow-system
              // row is hidden and was never loaded.
              if (isChecked && theme_system.getVisibility() == View.VISIBLE) {
                if (theme_system.isChecked()) {
                  isOnlyUnChecked = true;
                  theme_system.setChecked(false);
                  Utils.savePrefs("THEME_SYSTEM", false);
                }
              }

              // Same scroll save as the follow-system case, so changeTheme restores the position
              // after the mode change.
              Utils.savePrefs("settings_scrollY", scrollView.getScrollY());
              getDelegate().setLocalNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
              break;

            case R.id.theme_photo:
              Utils.savePrefs("THEME_PHOTOS", isChecked);
              break;

            case R.id.theme_bgColor:
              Utils.savePrefs("THEME_BGCOLOR", isChecked);
              break;



          }
        });
      }
      else if (view instanceof ViewGroup) {
        setSwitchListener((ViewGroup)view);
      }
    }
  }
  
  /**
   * sync_date only displays the last sync result, so it and its direct child layouts are made
   * non-clickable.
   */
  private void setDisableItems () {
    ArrayList<ViewGroup> list = new ArrayList<>();
    list.add(sync_date);

    
    for (ViewGroup vg : list) {
      vg.setClickable(false);
      for (int i = 0; i < vg.getChildCount(); i++) {
        View v = vg.getChildAt(i);
        if (v instanceof ViewGroup) {
          v.setClickable(false);
        }
      }
    }
    
    if (Utils.isPremium()) {
      TextView todo_bottom_title = findViewById(R.id.todo_bottom_title);
      todo_bottom_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      TextView export_pdf = findViewById(R.id.export_pdf_title);
      export_pdf.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

    }
  }
  
  /**
   * Three outcomes. With a successful sync and a stored time, the summary shows that time in
   * blue-grey. With a failed sync, a time and AUTH_STATUS set, it shows the time with an error
   * text in red. Every other case shows the never-synced text.
   */
  private void settingsSyncDate () {
    String syncTime = Utils.pref.getString("SYNC_TIME", "");
    boolean SYNC_STATUS = Utils.pref.getBoolean("SYNC_STATUS", false);
    boolean AUTH_STATUS = Utils.pref.getBoolean("AUTH_STATUS", false);
    
    if (SYNC_STATUS) {
      // If SYNC_STATUS is true but SYNC_TIME is empty, the summary is left as it was.
      if (syncTime.length() > 0) {
        String previousDate = DateUtils.format3(syncTime) + getString(R.string.sync_11);
        sync_date.setSummary(previousDate, R.color.bluegrey_01);
      }
    }
    else {
      if (syncTime.length() > 0) {
        if (AUTH_STATUS) {
          String errorMessage = DateUtils.format3(syncTime) + getString(R.string.sync_12);
          sync_date.setSummary(errorMessage, R.color.c_red);
        }
        else {
          String neverMessage = getString(R.string.sync_13);
          sync_date.setSummary(neverMessage, R.color.bluegrey_01);
        }
      }
      else {
        String neverMessage = getString(R.string.sync_13);
        sync_date.setSummary(neverMessage, R.color.bluegrey_01);
      }
    }
  }
  
  /**
   * Dispatches clicks on settings rows by view id. onRequestPermissionsResult also reaches it
   * through performClick, after a permission grant.
   */
  public void settingsItemClick (View v) {
    switch (v.getId()) {
      case R.id.sync_account:
        // Recorded before the permission check, so a grant arriving later clicks sync_account
        // again.
        requestAccountCode = 1;
        // launchGooglePicker runs only when the account permission is already held; otherwise the
        // grant path in onRequestPermissionsResult replays this click.
        if (PermissionUtils.checkAccountPermission(this, 9108)) {
          launchGooglePicker(this);
        }
        break;
        
      case R.id.sync_usedata:
        
        // The click only flips the switch; the switch listener writes SYNC_USE_DATA.
        sync_useData.setChecked( ! sync_useData.isChecked());
        
        break;
      
      case R.id.date_format:
        // The second argument picks the list and the save target in showRadioDialog: 1 for date
        // format, 2 for first day of week, 3 for default view.
        showRadioDialog(Utils.pref.getInt("date_format", 4), 1);
        break;
      case R.id.default_view:
        showRadioDialog(Utils.pref.getInt("default_view", 0), 3);
        break;
      case R.id.start_week:
        showRadioDialog(Utils.pref.getInt("FirstDayOfWeek", Calendar.SUNDAY), 2);
        break;

      case R.id.login_pw:

        // Turning the password on goes through LoginActivity with an empty password and btn_mode
        // 1. The switch is checked only in onActivityResult, after the new password comes back.
        // Turning it off clears RESULT_PASSWORD immediately.
        if ( ! login_pw.isChecked()) {
          Intent intent = new Intent(this, LoginActivity.class);
          intent.putExtra("password", "");
          intent.putExtra("btn_mode", 1);
          Utils.callActivityForResult(this, intent, REQUEST_INIT_PASSWORD);
        }
        else {
          Utils.savePrefs("RESULT_PASSWORD", "");
          login_pw.setChecked(false);
        }
        break;
      case R.id.login_fp:

        // Fingerprint can be enabled only when the password switch is on. Otherwise a toast is
        // shown and the switch stays off.
        if ( ! login_fp.isChecked()) {
          if (login_pw.isChecked()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("btn_mode", 7);
            Utils.callActivityForResult(this, intent, REQUEST_INIT_FINGERPRINT);
          }
          else {
            Utils.showToast(this, getString(R.string.deco_014));
          }
        }
        else {
          // Turning fingerprint off needs no confirmation, and the password setting is left as it
          // is.
          login_fp.setChecked(false);
        }
        break;
      case R.id.login_once:
        login_once.setChecked( ! login_once.isChecked());
        break;
      case R.id.login_photo:
        login_photo.setChecked( ! login_photo.isChecked());
        break;
        
      case R.id.clean_storage:
        cleanStoragePhoto();
        break;
      case R.id.info_feedback:
        Utils.sendEmail(this);
        // Stops the next onResume from running the lock check when the user returns from the email
        // app.
        callActivity = true;
        break;
      case R.id.info_about:
        Intent intent = new Intent(this, InfoAboutActivity.class);
        Utils.callActivityForResult(this, intent, 102);
        break;
      case R.id.info_rating:
        Utils.goAppsPage(this);
        break;
      
      case R.id.font_scale:
        // Enabling the font scale opens the dialog, and the dialog's dismiss handler decides the
        // final switch state. Disabling just unchecks the switch, and the listener writes
        // enable_fontScale.
        if ( ! font_scale.isChecked()) {
          showFontScaleDialog(Utils.pref.getFloat("fontScale", 1f));
        }
        else {
          font_scale.setChecked(false);
        }
        break;
      case R.id.note_font:
        showFontSizeDialog(Utils.pref.getInt("note_font", 16));
        break;
      case R.id.note_folder:
        showSFolderDialog();
        break;
      case R.id.note_timestamp:
        timestamp_start.setChecked( ! timestamp_start.isChecked());
        break;
      case R.id.note_timestamp_auto:
        timestamp_auto.setChecked( ! timestamp_auto.isChecked());
        break;
      case R.id.note_timestamp_24:
        timestamp_24.setChecked( ! timestamp_24.isChecked());
        break;
      case R.id.note_rich:
        note_rich.setChecked( ! note_rich.isChecked());
        break;
      case R.id.note_btn:
        note_btn.setChecked( ! note_btn.isChecked());
        break;
      case R.id.note_double_tab:
        note_double_tab.setChecked( ! note_double_tab.isChecked());
        break;
      case R.id.note_ask:
        note_ask.setChecked( ! note_ask.isChecked());
        break;
      case R.id.note_delete:
        note_delete.setChecked( ! note_delete.isChecked());
        break;
      
      case R.id.url_color:
        Utils.playAnimateButton(img_url_color);

        // On OK the picked colour is applied to the icon tint and the preview. It is then saved as
        // the first part of urlStyle, with the underline and bold/italic parts kept.
        TextColorDialog dialog = new TextColorDialog(this, 2);
        dialog.setOnDismissListener(dialog1 -> {
          if (dialog.isOK()) {
            String recent = dialog.getRecentColor();
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
            // dialog's recent colour must be in a form it accepts.
            int color_res = Color.parseColor(recent);

            img_url_color.setColorFilter(color_res, PorterDuff.Mode.SRC_IN);
            url_preview.setTextColor(color_res);

            String[] style = Utils.getUrlStyleSplit();
            Utils.savePrefs("urlStyle", recent + "\u2015" + style[1] + "\u2015" + style[2]);
          }
        });
        dialog.show();
        break;
        
      case R.id.url_underline:
        check_url_underline.setChecked( ! check_url_underline.isChecked());
        
        // Underline on adds the flag to the existing paint flags. Underline off sets the flags to
        // 0, which clears every paint flag on the preview.
        if (check_url_underline.isChecked()) {
          url_preview.setPaintFlags(url_preview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else {
          url_preview.setPaintFlags(0);
        }
        String[] style = Utils.getUrlStyleSplit();
        // Only the middle part changes: with "#0EC8CF―1―1" saved, unchecking underline saves
        // "#0EC8CF―0―1".
        Utils.savePrefs("urlStyle", style[0] + "\u2015" + (check_url_underline.isChecked() ? 1:0) + "\u2015" + style[2]);
        break;
      
      case R.id.url_bold:
        check_url_bold.setChecked( ! check_url_bold.isChecked());
        
        // setBoldItalicNo reads both boxes, updates the preview and returns 0 to 3; that number
        // replaces the third part of urlStyle.
        int boldItalicNo = setBoldItalicNo();
        
        String[] style2 = Utils.getUrlStyleSplit();
        Utils.savePrefs("urlStyle", style2[0] + "\u2015" + style2[1] + "\u2015" + boldItalicNo);
        break;
      
      case R.id.url_italic:
        check_url_italic.setChecked( ! check_url_italic.isChecked());
        
        int boldItalicNo2 = setBoldItalicNo();
        
        String[] style3 = Utils.getUrlStyleSplit();
        Utils.savePrefs("urlStyle", style3[0] + "\u2015" + style3[1] + "\u2015" + boldItalicNo2);
        break;

      case R.id.todo_bottom:
        // For non-premium users the click does nothing, matching the premium-only load in
        // defaultData.
        if (Utils.isPremium()) {
          todo_bottom.setChecked( ! todo_bottom.isChecked());
          
        }
        break;
      
      case R.id.calendar_holiday:
        cal_holiday.setChecked( ! cal_holiday.isChecked());
        break;
      case R.id.calendar_holiday_list:
        // The country list opens only while holidays are enabled; otherwise the click is ignored.
        if (cal_holiday.isChecked()) {
          showHolidayDialog();
        }
        break;
      
      case R.id.gallery_image:
        gallery_image.setChecked( ! gallery_image.isChecked());
        break;
      case R.id.gallery_camera:
        gallery_camera.setChecked( ! gallery_camera.isChecked());
        break;
      
      case R.id.restore_gdrive:
        // Code 25 matches the onActivityResult case that refreshes the sync date after a
        // successful restore.
        requestAccountCode = 2;
        if (PermissionUtils.checkAccountPermission(this, 9108)) {
          Intent gdrive_intent = new Intent(this, RestoreSyncGDrive.class);
          gdrive_intent.putExtra("mode", 1);
          Utils.callActivityForResult(this, gdrive_intent, 25);
        }
        break;
      
      case R.id.clean_gdrive:
        requestAccountCode = 3;
        if (PermissionUtils.checkAccountPermission(this, 9108)) {
          Intent gdrive_intent = new Intent(this, RestoreCleanGDrive.class);

          Utils.callActivityForResult(this, gdrive_intent, 102);
        }
        break;
      
      case R.id.restore_storage:
        // If the backup directory has at least one entry, RestoreDbDialog is shown. Otherwise the
        // scoped-storage picker opens. listFiles returns null when the path is not a directory, so
        // that case also falls through to the picker.
        requestWriteCode = 1;
        if (PermissionUtils.checkWritePermission(this, 9104)) {
          File backup = new File(PathUtils.DIRECTORY_BACKUP);
          if (backup.exists() && backup.listFiles() != null && backup.listFiles().length > 0) {
            new RestoreDbDialog(this).show();
          }
          else {
            Intent scoped_intent = new Intent(this, RestoreStorage.class);
            Utils.callActivityForResult(this, scoped_intent, REQUEST_SAF_SCOPED_STORAGE);
          }
        }
        break;

      
      case R.id.export_pdf:
        // PDF export is premium only, and requestWriteCode is set only inside that branch, so a
        // later grant replays only a premium click.
        if (Utils.isPremium()) {
          requestWriteCode = 2;
          if (PermissionUtils.checkWritePermission(this, 9104)) {
            new SettingsPDFDialog(this).show();
          }
        }
        break;
      
      case R.id.data_import:
        // Import needs no write permission here; a successful import is reported back through
        // request 8002 in onActivityResult.
        new SettingsImportDialog(this).show();
        break;
      case R.id.data_export:
        // Code 3 makes a later storage grant click data_export again.
        requestWriteCode = 3;
        if (PermissionUtils.checkWritePermission(this, 9104)) {
          new SettingsExportDialog(this).show();
        }
        break;


      case R.id.image_quality:
        // Defaults 60 and 0.5f are the same ones defaultData uses, so the dialog opens on the
        // value the summary shows.
        showImageQualityDialog(Utils.pref.getInt("imageQuality", 60));
        break;
      case R.id.image_scale:
        showImageScaleDialog(Utils.pref.getFloat("imageScale", 0.5f));
        break;


      case R.id.theme_dark:
        // Each theme click only flips its switch; the listener cases handle saving and night mode.
        theme_dark.setChecked( ! theme_dark.isChecked());
        break;
      case R.id.theme_system:
        theme_system.setChecked( ! theme_system.isChecked());
        break;
      case R.id.theme_photo:
        theme_photo.setChecked( ! theme_photo.isChecked());
        break;
      case R.id.theme_bgColor:
        theme_bgColor.setChecked( ! theme_bgColor.isChecked());
        break;
    }
  }
  


  
  /**
   * Lists the photo, audio and video directories, drops ".nomedia", and removes every name the
   * database still references. What is left is treated as orphaned. For example, 10 photo entries
   * including ".nomedia" with 7 referenced give a total of 9 and 2 orphans. The dialog reports
   * total and orphan counts, and the clean button deletes the orphans.
   */
  private void cleanStoragePhoto () {
    ArrayList<String> imageNames = Utils.db.getAllImageList();
    
    File pics = new File(PathUtils.DIRECTORY_PHOTO);
    imageFiles = new ArrayList<>(Arrays.asList(pics.list()));
    Iterator<String> imageIterator = imageFiles.iterator();
    while (imageIterator.hasNext()) {
      String file = imageIterator.next();
      // Only the first ".nomedia" is removed and the loop stops there; file names in one directory
      // are unique, so one match is enough.
      if (file.equals(".nomedia")) {
        imageIterator.remove();
        break;
      }
    }
    // The total is taken before the database filter, so the dialog can show files found against
    // files to delete.
    int total_img_count = imageFiles.size();
    
    if ( ! imageFiles.isEmpty()) {
      if ( ! imageNames.isEmpty()) {
        // removeAll matches whole strings, so database entries must be bare file names exactly as
        // the directory lists them.
        imageFiles.removeAll(imageNames);
      }
    }
    
    ArrayList<String> audioNames = Utils.db.getAllAudioList();
    
    File audios = new File(PathUtils.DIRECTORY_AUDIO);
    audioFiles = new ArrayList<>(Arrays.asList(audios.list()));
    Iterator<String> audioIterator = audioFiles.iterator();
    while (audioIterator.hasNext()) {
      String file = audioIterator.next();
      if (file.equals(".nomedia")) {
        audioIterator.remove();
        break;
      }
    }
    int total_audio_count = audioFiles.size();
    
    if ( ! audioFiles.isEmpty()) {
      if ( ! audioNames.isEmpty()) {
        audioFiles.removeAll(audioNames);
      }
    }
    
    ArrayList<String> videoNames = Utils.db.getAllVideoList();
    
    File videos = new File(PathUtils.DIRECTORY_VIDEO);
    videoFiles = new ArrayList<>(Arrays.asList(videos.list()));
    Iterator<String> videoIterator = videoFiles.iterator();
    while (videoIterator.hasNext()) {
      String file = videoIterator.next();
      if (file.equals(".nomedia")) {
        videoIterator.remove();
        break;
      }
    }
    int total_video_count = videoFiles.size();
    
    if ( ! videoFiles.isEmpty()) {
      if ( ! videoNames.isEmpty()) {
        videoFiles.removeAll(videoNames);
      }
    }


    // Nothing orphaned in any of the three directories: a toast is shown and no dialog opens.
    if (imageFiles.isEmpty() && audioFiles.isEmpty() && videoFiles.isEmpty()) {
      Utils.showToast(this, getString(R.string.setting_108));
    }
    else {
      // Each media type shows "total, orphaned" only when it has orphans; otherwise its own fixed
      // string is used.
      String image_summary = imageFiles.size() > 0 ? String.format(getString(R.string.setting_215), total_img_count, imageFiles.size()) : getString(R.string.setting_217);
      String audio_summary = audioFiles.size() > 0 ? String.format(getString(R.string.setting_216), total_audio_count, audioFiles.size()) : getString(R.string.setting_218);
      String video_summary = videoFiles.size() > 0 ? String.format(getString(R.string.setting_219), total_video_count, videoFiles.size()) : getString(R.string.setting_221);

      String summary = String.format(getString(R.string.setting_105), image_summary, audio_summary, video_summary);
      
      // The first button just dismisses the dialog; the second runs cleanFilesClickListener.
      mCustomDialog = new CustomDialog(this, getString(R.string.setting_101), summary, getString(R.string.dialog_01), getString(R.string.dialog_12), dismissClickListener, cleanFilesClickListener);
      mCustomDialog.show();
    }
  }
  
  private View.OnClickListener dismissClickListener = v -> mCustomDialog.dismiss();
  /**
   * Deletes each orphan by joining its directory constant and file name, then dismisses the
   * dialog. The lists are not cleared, but the next cleanup scan rebuilds them.
   */
  private View.OnClickListener cleanFilesClickListener = v -> {
    for (int i = imageFiles.size() - 1; i >= 0; i--) {
      String file = imageFiles.get(i);
      PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + file);
    }
    for (int i = audioFiles.size() - 1; i >= 0; i--) {
      String file = audioFiles.get(i);
      PathUtils.DeleteFile(PathUtils.DIRECTORY_AUDIO + file);
    }
    for (int i = videoFiles.size() - 1; i >= 0; i--) {
      String file = videoFiles.get(i);
      PathUtils.DeleteFile(PathUtils.DIRECTORY_VIDEO + file);
    }

    Utils.showToast(this, getString(R.string.setting_106));
    
    mCustomDialog.dismiss();
  };
  
  /**
   * position is the currently stored value the dialog starts on. Only a finished choice (isDone)
   * is saved, under the key mode selects, and the matching summary is refreshed. A dismissal
   * without a choice leaves the preference untouched.
   */
  private void showRadioDialog (int position, int mode) {
   
    mRadioDialog = new RadioDialog(this, position, mode);
    mRadioDialog.setOnDismissListener(dialog -> {
      if (mRadioDialog.isDone()) {
        int checked_position = mRadioDialog.getPage();
          switch (mode) {
            case 1:
              Utils.savePrefs("date_format", checked_position);
              date_format.setSummary(getDateFormatSummary(checked_position));
              break;
            case 2:
              Utils.savePrefs("FirstDayOfWeek", checked_position);
              start_week.setSummary(getWeekSummary(checked_position));
              break;
            case 3:
              Utils.savePrefs("default_view", checked_position);
              default_view.setSummary(getPageSummary(checked_position));
              break;
          }

      }
    });
    mRadioDialog.show();
  }
  
  /**
   * OK stores the new scale and turns the feature on. Any other dismissal turns the feature off,
   * even when it was on before the dialog opened.
   */
  private void showFontScaleDialog (float defaultValue) {
    FontScaleDialog fontScaleDialog = new FontScaleDialog(this, defaultValue);
    fontScaleDialog.setOnDismissListener(dialog -> {
      if (fontScaleDialog.isOk()) {
        float fontScale = fontScaleDialog.getFontScale();
        // The switch is set before the prefs are written, so its listener also writes
        // enable_fontScale true; the explicit save below repeats it.
        font_scale.setChecked(true);
        font_scale.setSummary(getNoteFontScaleSummary(fontScale));
        
        Utils.savePrefs("enable_fontScale", true);
        Utils.savePrefs("fontScale", fontScale);
      }
      else {
        font_scale.setChecked(false);
        Utils.savePrefs("enable_fontScale", false);
      }
    });
    fontScaleDialog.show();
    
  }
  
  /**
   * The size is saved only when it differs from the one the dialog opened with, so an unchanged OK
   * leaves a missing key missing.
   */
  private void showFontSizeDialog (int current) {
    FontSizeDialog fontSizeDialog = new FontSizeDialog(this, current);
    fontSizeDialog.setOnDismissListener(dialog -> {
      if (fontSizeDialog.isOk()) {
        int fontSize = fontSizeDialog.getFontSize();
        if (current != fontSize) {
          Utils.savePrefs("note_font", fontSize);
          note_font.setSummary(getNoteFontSizeSummary(fontSize));
        }
      }
    });
    fontSizeDialog.show();
  }
  
  private void showSFolderDialog () {
    sDialog = new SFolderDialog(this, getString(R.string.memo_043), getString(R.string.dialog_01), getString(R.string.dialog_03), dismissSClickListener, selectFolderClickListener);
    sDialog.show();
    // -1 means no default folder is set. A deleted folder marks no row.
    if (sFolderId != - 1) {
      Folder folder = Utils.db.getFolder(sFolderId);
      if (folder != null) sDialog.setSFolderPosition(folder.getPosition());
    }
  }
  
  private View.OnClickListener dismissSClickListener = v -> sDialog.dismiss();
  /**
   * A position of -1 means no folder is selected: a toast is shown and the dialog stays open.
   * Otherwise the folder id is saved only if it changed, and the dialog closes.
   */
  private View.OnClickListener selectFolderClickListener = v -> {
    if (sDialog.getSFolderPosition() == - 1) {
      Utils.showToast(this, getString(R.string.memo_077));
      return;
    }

    // getSFolderId returns a wider type than int and is narrowed here, because note_folderId is
    // stored as an int.
    int folderId = (int)(sDialog.getSFolderId());
    if (sFolderId != folderId) {
      sFolderId = folderId;
      Utils.savePrefs("note_folderId", sFolderId);
      note_folder.setSummary(getNoteFolderSummary(sFolderId));
    }


    sDialog.dismiss();
  };
  
  /**
   * The dialog opens only on Wi-Fi or mobile data. On dismiss, a country selection that differs
   * from the stored CountryList is saved and googleCalendar fetches the holidays again.
   */
  private void showHolidayDialog () {
    int status = NetworkUtils.getConnectivityStatus(this);
    if (status == NetworkUtils.TYPE_WIFI || status == NetworkUtils.TYPE_MOBILE) {
      
      holidayDialog = new SettingsHolidayDialog(this);
      holidayDialog.setOnDismissListener(dialog -> {
        String country = Utils.pref.getString("CountryList", "Holiday");
        String checkedCountry = holidayDialog.getCheckedCountry();
        if ( ! country.equals(checkedCountry)) {
          Utils.savePrefs("CountryList", checkedCountry);
          googleCalendar();
        }
      });
      holidayDialog.show();
    }
    else {
      Utils.showToast(this, getString(R.string.sync_15));
    }
  }


  /**
   * Saves only on OK with a changed quality, so the summary and preference stay as they were
   * otherwise.
   */
  private void showImageQualityDialog (int quality) {
    ImageQualityDialog qualityDialog = new ImageQualityDialog(this, quality);
    qualityDialog.setOnDismissListener(dialog -> {
      if (qualityDialog.isOk()) {
        int newQuality = qualityDialog.getQuality();
        if (quality != newQuality) {
          Utils.savePrefs("imageQuality", newQuality);
          image_quality.setSummary(getImageQualitySummary(newQuality));
        }
      }
    });
    qualityDialog.show();
  }
  
  private void showImageScaleDialog (float scale) {
    ImageScaleDialog scaleDialog = new ImageScaleDialog(this, scale);
    scaleDialog.setOnDismissListener(dialog -> {
      if (scaleDialog.isOK()) {
        float newScale = scaleDialog.getValue();
        // Exact float comparison: any difference in the value the dialog returns counts as a
        // change.
        if (scale != newScale) {
          Utils.savePrefs("imageScale", newScale);
          image_scale.setSummary(getImageScaleSummary(newScale));
        }
      }
    });
    scaleDialog.show();
  }
  


  /**
   * Sends a print job named "print_document" that SummaryPDFAdapter renders from the memo and
   * flags, with no print attributes passed.
   */
  public void previewPrintSummary (Memo memo, boolean isColor,
                                   boolean isAction, boolean isPhoto, boolean isProtect,
                                   boolean isTitle, boolean isRTL) {
    PrintManager printManager = (PrintManager)baseContext.getSystemService(Context.PRINT_SERVICE);
    SummaryPDFAdapter pdfPrintAdapter = new SummaryPDFAdapter(this, memo, isColor, isAction, isPhoto, isProtect, isTitle, isRTL);
    printManager.print("print_document", pdfPrintAdapter, null);
    
    // Cleared right after the print job starts, the same way onActivityResult clears it after
    // every result.
    Utils.lockState2 = false;
  }
  
  public void googleCalendar () {
    // The calendar account falls back to the sync account. It is kept apart from the inherited
    // mAccountName, which nFinish compares with oldAccountName.
    String calAccountName = Utils.pref.getString("CAL_ACCOUNT_NAME", Utils.pref.getString("ACCOUNT_NAME", null));
    
    
    // With the stand-in Calendar server set (decodiary.calendar.rootUrl), sign-in and Play services
    // are the stand-ins too.
    mCredential = (calendarStandIn() ? StandInAccountCredential.usingOAuth2(this, Arrays.asList(SCOPES)) : GoogleAccountCredential.usingOAuth2(this, Arrays.asList(SCOPES))).setBackOff(new ExponentialBackOff()).setSelectedAccountName(calAccountName);
    // Without a usable Play services status the fetch is abandoned with a toast. A resolvable
    // status also shows the error dialog from isGooglePlayServicesAvailable.
    if (isGooglePlayServicesAvailable()) {
      refreshResults();
    }
    else {
      Utils.showToast(this, getString(R.string.setting_61));
    }
    
  }
  
  /**
   * With no account on the credential, the account picker opens. Its result stores the name and
   * calls this method again, so the request starts once an account exists. Offline, only a toast
   * is shown.
   */
  private void refreshResults () {
    if (mCredential.getSelectedAccountName() == null) {
      chooseAccount();
    }
    else {
      if (isDeviceOnline()) {
        new MakeRequestTask(mCredential).execute();
      }
      else {
        Utils.showToast(this, getString(R.string.sync_15));
      }
    }
  }
  
  /**
   * From Android M, AccountManager's chooser is limited to "com.google" accounts; before that the
   * credential builds its own chooser intent. If no activity can handle the intent, a snackbar is
   * shown.
   */
  private void chooseAccount () {
    try {
      Intent intent = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
      }
      else {
        intent = mCredential.newChooseAccountIntent();
      }
      if (intent != null) {
        startActivityForResult(intent, REQUEST_ACCOUNT_PICKER_CAL);
      }
    } catch (ActivityNotFoundException e) {
      ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
    }
  }
  
  /**
   * Online means an active network that reports connected; a null active network counts as
   * offline.
   */
  private boolean isDeviceOnline () {
    ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnected());
  }
  
  /**
   * True when the decodiary.calendar.rootUrl system property is set. That same property sets the
   * client root URL in MakeRequestTask, so the credential, the availability check and the API
   * client all switch together.
   */
  private static boolean calendarStandIn () {
    return System.getProperty("decodiary.calendar.rootUrl") != null;
  }
  
  /**
   * Any status other than SUCCESS returns false. The error dialog is shown only when the status is
   * one the user can resolve.
   */
  private boolean isGooglePlayServicesAvailable () {
    GoogleApiAvailability apiAvailability = calendarStandIn() ? new StandInApiAvailability() : GoogleApiAvailability.getInstance();
    int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
    if (connectionStatusCode != ConnectionResult.SUCCESS) {
      if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
        showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
      }
      return false;
    }
    return true;
  }
  
  private void showGooglePlayServicesAvailabilityErrorDialog (final int connectionStatusCode) {
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    // REQUEST_GOOGLE_PLAY_SERVICES is passed as the request code for the dialog's resolution.
    Dialog dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
    dialog.show();
  }
  
  /**
   * Fetches holiday events for each country in CountryList off the main thread and stores one
   * string per country in the preferences. Errors are kept in nLastError and handled through
   * onCancelled.
   */
  private class MakeRequestTask extends AsyncTaskExecutorService<Void, Void, List<String>> {
    private com.google.api.services.calendar.Calendar nService = null;
    /**
     * Set only by doInBackground's catch; onCancelled reads it to pick the recovery.
     */
    private Exception nLastError = null;
    
    public MakeRequestTask (GoogleAccountCredential credential) {
      HttpTransport transport = AndroidHttp.newCompatibleTransport();
      // The Calendar client uses the default root URL unless the system property overrides it, and
      // the app name string as its application name.
      JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
      // System property decodiary.calendar.rootUrl points the client at another Calendar server.
      nService = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential).setRootUrl(System.getProperty("decodiary.calendar.rootUrl", com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL)).setApplicationName(getString(R.string.app_name)).build();
    }
    
    @Override
    protected void onPreExecute () {
    }
    
    @Override
    protected List<String> doInBackground (Void params) {
      try {
        return getDataFromApi();
      } catch (Exception e) {
        nLastError = e;
        shutDown();
        return null;
      }
    }
    
    private List<String> getDataFromApi () throws IOException {
      List<String> listHoliday = new ArrayList<>();
      // The range is fixed to all of 2017 through 2029, whatever today's date is.
      DateTime timeMin = DateTime.parseRfc3339("2017-01-01T00:00:00Z");
      DateTime timeMax = DateTime.parseRfc3339("2030-01-01T00:00:00Z");
      
      // First entry is the "Holiday" label, the rest are country indexes
      String[] tArray = Utils.pref.getString("CountryList", "Holiday").split("_");
      // Country indexes become calendar ids in the same order, one id per index.
      ArrayList<String> list = getCountryUrl(tArray);
      
      // k runs one ahead of index because tArray[0] is the label. For "Holiday_3_10", index 0
      // pairs with k 1 ("3", Canadian) and index 1 with k 2 ("10", German).
      int index = 0, k = 0;
      while (index < list.size()) {
        String holiday = tArray[++ k];
        // List position 32 gets no request and nothing is saved for it; k and index still advance
        // past it.
        if (index != 32) {
          // singleEvents true expands recurring events into separate instances, which the API
          // requires for ordering by startTime.
          Events events = nService.events().list(list.get(index)).setTimeMin(timeMin).setTimeMax(timeMax).setOrderBy("startTime").setSingleEvents(true).execute();
          List<Event> items = events.getItems();
          for (Event event : items) {
            DateTime start = event.getStart().getDateTime();
            // All-day events carry a date instead of a dateTime, so the date is used as the start.
            if (start == null) {
              start = event.getStart().getDate();
            }
            // Builds "<index>:<summary>_<start>:...". For example, index "3" with events A and B
            // gives "3:A_<start>:B_<start>".
            holiday += ":" + String.format("%s_%s", event.getSummary(), start);
          }
          listHoliday.add(holiday);
          // Stored under the country index itself; in the example, key "3" holds
          // "3:A_<start>:B_<start>".
          Utils.savePrefs(tArray[k], holiday);
        }
        index ++;
      }
      return listHoliday;
    }
    
    @Override
    protected void onPostExecute (List<String> output) {
      if (output == null || output.size() == 0) {
        onCancelled();
      }
    }
    
    /**
     * Only two errors get a recovery: a Play services status opens its dialog, and a
     * user-recoverable auth error starts the consent screen with REQUEST_AUTHORIZATION. Any other
     * error ends silently.
     */
    protected void onCancelled () {
      if (nLastError != null) {
        if (nLastError instanceof GooglePlayServicesAvailabilityIOException) {
          showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException)nLastError).getConnectionStatusCode());
        }
        else if (nLastError instanceof UserRecoverableAuthIOException) {
          startActivityForResult(((UserRecoverableAuthIOException)nLastError).getIntent(), SettingsActivity.REQUEST_AUTHORIZATION);
        }
      }
    }
  }
  
  /**
   * Maps each country index after the label at position 0 to a public holiday calendar id. Indexes
   * 0 to 36 are known; any other number adds nothing, and a non-numeric entry makes
   * Integer.parseInt throw NumberFormatException.
   */
  public ArrayList<String> getCountryUrl (String[] strArray) {
    ArrayList<String> list = new ArrayList<>();
    for (int i = 1; i < strArray.length; i++) {
      switch (Integer.parseInt(strArray[i])) {
        case 0:
          list.add("en.australian#holiday@group.v.calendar.google.com");
          break;
        case 1:
          list.add("de.austrian#holiday@group.v.calendar.google.com");
          break;
        case 2:
          list.add("pt.brazilian#holiday@group.v.calendar.google.com");
          break;
        case 3:
          list.add("en.canadian#holiday@group.v.calendar.google.com");
          break;
        case 4:
          list.add("zh.china#holiday@group.v.calendar.google.com");
          break;
        case 5:
          list.add("en.christian#holiday@group.v.calendar.google.com");
          break;
        case 6:
          list.add("da.danish#holiday@group.v.calendar.google.com");
          break;
        case 7:
          list.add("nl.dutch#holiday@group.v.calendar.google.com");
          break;
        case 8:
          list.add("fi.finnish#holiday@group.v.calendar.google.com");
          break;
        case 9:
          list.add("fr.french#holiday@group.v.calendar.google.com");
          break;
        case 10:
          list.add("de.german#holiday@group.v.calendar.google.com");
          break;
        case 11:
          list.add("el.greek#holiday@group.v.calendar.google.com");
          break;
        case 12:
          list.add("en.hong_kong#holiday@group.v.calendar.google.com");
          break;
        case 13:
          list.add("en.indian#holiday@group.v.calendar.google.com");
          break;
        case 14:
          list.add("in.indonesian#holiday@group.v.calendar.google.com");
          break;
        case 15:
          list.add("ga.irish#holiday@group.v.calendar.google.com");
          break;
        case 16:
          list.add("en.islamic#holiday@group.v.calendar.google.com");
          break;
        case 17:
          list.add("it.italian#holiday@group.v.calendar.google.com");
          break;
        case 18:
          list.add("ja.japanese#holiday@group.v.calendar.google.com");
          break;
        case 19:
          list.add("en.jewish#holiday@group.v.calendar.google.com");
          break;
        case 20:
          list.add("ms.malaysia#holiday@group.v.calendar.google.com");
          break;
        case 21:
          list.add("es.mexican#holiday@group.v.calendar.google.com");
          break;
        case 22:
          list.add("en.new_zealand#holiday@group.v.calendar.google.com");
          break;
        case 23:
          list.add("no.norwegian#holiday@group.v.calendar.google.com");
          break;
        case 24:
          list.add("en.philippines#holiday@group.v.calendar.google.com");
          break;
        case 25:
          list.add("pl.polish#holiday@group.v.calendar.google.com");
          break;
        case 26:
          list.add("pt.portuguese#holiday@group.v.calendar.google.com");
          break;
        case 27:
          list.add("ru.russian#holiday@group.v.calendar.google.com");
          break;
        case 28:
          list.add("en.singapore#holiday@group.v.calendar.google.com");
          break;
        case 29:
          list.add("en.sa#holiday@group.v.calendar.google.com");
          break;
        case 30:
          list.add("ko.south_korea#holiday@group.v.calendar.google.com");
          break;
        case 31:
          list.add("es.spain#holiday@group.v.calendar.google.com");
          break;
        case 32:
          list.add("en.swedish#holiday@group.v.calendar.google.com");
          break;
        case 33:
          list.add("zh_tw.taiwan#holiday@group.v.calendar.google.com");
          break;
        case 34:
          list.add("en.uk#holiday@group.v.calendar.google.com");
          break;
        case 35:
          list.add("en.usa#holiday@group.v.calendar.google.com");
          break;
        case 36:
          list.add("vi.vietnamese#holiday@group.v.calendar.google.com");
          break;
      }
    }
    return list;
  }
  
  /**
   * Appends two spaces and a placeholder character, then covers that last character with a centred
   * info icon span.
   */
  private SpannableStringBuilder getInfoTitle (String title) {
    SpannableStringBuilder ssb = new SpannableStringBuilder(title + "  ●");
    ssb.setSpan(new CenteredImageSpan(this, R.drawable.iv_info_b), ssb.length() - 1, ssb.length(), 0);
    return ssb;
  }
  
  /**
   * Positions 0 to 4 format today's date in one of the five patterns, always with Locale.US. Any
   * other position leaves the date part empty, giving just the label and " / ".
   */
  private String getDateFormatSummary (int position) {
    String result = "";
    Calendar cal = Calendar.getInstance();
    switch (position) {
      case 0:
        result = DateUtils.format(cal, "%yy%.%mm%.%dd%", Locale.US);
        break;
      case 1:
        result = DateUtils.format(cal, "%mm%.%dd%.%yy%", Locale.US);
        break;
      case 2:
        result = DateUtils.format(cal, "%dd%.%mm%.%yy%", Locale.US);
        break;
      case 3:
        result = DateUtils.format(cal, "%MM% %d%, %yy%", Locale.US);
        break;
      case 4:
        result = DateUtils.format(cal, "%d% %MM% %yy%", Locale.US);
        break;
    }
    return getString(R.string.setting_177) + " / " + result;
  }
  
  private String getNoteFontScaleSummary (float fontScale) {
    // The scale is shown as a rounded percentage: 1.15 becomes 115.
    return getString(R.string.memo_settings_029) + " / " + Math.round(fontScale * 100);
  }
  
  private String getNoteFontSizeSummary (int fontSize) {
    return getString(R.string.memo_settings_022) + " / " + fontSize;
  }
  
  /**
   * Any failure, including a folder id with no row, shows the label alone instead of crashing the
   * screen.
   */
  private String getNoteFolderSummary (int folderId) {
    try {
      return getString(R.string.deco_031) + " / " + Utils.db.getFolder(folderId).getName();
    } catch (Exception e) {
      return getString(R.string.deco_031);
    }
  }
  
  /**
   * 0, 1 and 2 pick the view name; any other flag leaves the name part empty.
   */
  private String getPageSummary (int flag) {
    String summary = "";
    
    switch (flag) {
      case 0:
        summary = getString(R.string.title_53);
        break;
      case 1:
        summary = getString(R.string.title_04);
        break;
      case 2:
        summary = getString(R.string.title_06);
        break;
    }
    return getString(R.string.setting_24) + " / " + summary;
  }
  
  /**
   * Only Calendar.MONDAY, SUNDAY and SATURDAY have names, the values the week dialog is expected
   * to store.
   */
  private String getWeekSummary (int week) {
    String summary = "";
    
    switch (week) {
      case Calendar.MONDAY:
        summary = getString(R.string.calendar_09);
        break;
      case Calendar.SUNDAY:
        summary = getString(R.string.calendar_08);
        break;
      case Calendar.SATURDAY:
        summary = getString(R.string.calendar_14);
        break;
    }
    return getString(R.string.setting_99) + " / " + summary;
  }
  
  private void setUrlSummary (String urlStyle) {
    // Format: color, underline flag, bold/italic number
    String[] style_array = urlStyle.split("\u2015");
    
    // Color.parseColor throws on an unparseable first part, so a malformed stored style would stop
    // the screen from opening.
    int color_res = Color.parseColor(style_array[0]);
    img_url_color.setColorFilter(color_res, PorterDuff.Mode.SRC_IN);
    url_preview.setTextColor(color_res);
    
    // Any underline value other than 1 means off, and paint flags are then reset to 0.
    if (Integer.parseInt(style_array[1]) == 1) {
      check_url_underline.setChecked(true);
      url_preview.setPaintFlags(url_preview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
    else {
      check_url_underline.setChecked(false);
      url_preview.setPaintFlags(0);
    }
    
    // The third part is bold + 2 * italic: 1 is bold, 2 is italic, 3 is both. Anything else, 0
    // included, means plain text.
    switch (Integer.parseInt(style_array[2])) {
      case 3:
        check_url_bold.setChecked(true);
        check_url_italic.setChecked(true);
        
        url_preview.setText(HtmlUtils.fromHtml(this, "<b><i>http://</i></b>"));
        break;
      case 2:
        check_url_bold.setChecked(false);
        check_url_italic.setChecked(true);
        
        url_preview.setText(HtmlUtils.fromHtml(this, "<i>http://</i>"));
        break;
      case 1:
        check_url_bold.setChecked(true);
        check_url_italic.setChecked(false);
        
        url_preview.setText(HtmlUtils.fromHtml(this, "<b>http://</b>"));
        break;
      default:
        check_url_bold.setChecked(false);
        check_url_italic.setChecked(false);
        
        url_preview.setText("http://");
        break;
    }
  }
  
  /**
   * Encodes the two boxes as bold + 2 * italic and updates the preview to match; bold and italic
   * checked gives 3.
   */
  private int setBoldItalicNo () {
    int boldItalicNo;
    
    if (check_url_bold.isChecked()) {
      if (check_url_italic.isChecked()) {
        boldItalicNo = 3;
        url_preview.setText(HtmlUtils.fromHtml(this, "<b><i>http://</i></b>"));
      }
      else {
        boldItalicNo = 1;
        url_preview.setText(HtmlUtils.fromHtml(this, "<b>http://</b>"));
      }
    }
    else {
      if (check_url_italic.isChecked()) {
        boldItalicNo = 2;
        url_preview.setText(HtmlUtils.fromHtml(this, "<i>http://</i>"));
      }
      else {
        boldItalicNo = 0;
        url_preview.setText("http://");
      }
    }
    
    return boldItalicNo;
  }
  


  /**
   * Shows the stored quality number as given, e.g. 60 becomes "label / 60".
   */
  private String getImageQualitySummary (int quality) {
    String summary = getString(R.string.ss_054);
    return summary + " / " + quality;
  }
  
  /**
   * The percentage is truncated, not rounded: 0.5 gives "50%" and 0.333 gives "33%". The extra
   * diary_42 word is added only while isImageScale is true.
   */
  private String getImageScaleSummary (float scale) {
    String unit = "";
    if (Utils.pref.getBoolean("isImageScale", false)) {
      unit = " " + getString(R.string.diary_42);
    }
    
    String summary = getString(R.string.deco_058);
    return summary + " / " + (int)(scale * 100) + "%" + unit;
  }




  
  /**
   * Returns an empty string when the package lookup fails, instead of propagating the exception.
   */
  public String getVersionName () {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
  
  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK results are handled; cancelled or failed results fall through to the lock
    // reset below.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case REQUEST_ACCOUNT_PICKER_CAL:
          // A null account name leaves the credential as it was. refreshResults still runs and
          // opens the picker again if no account is set.
          String userName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
          if (userName != null) {
            mCredential.setSelectedAccountName(userName);
            Utils.savePrefs("CAL_ACCOUNT_NAME", userName);
          }
          refreshResults();
          break;
        
        case REQUEST_INIT_FINGERPRINT:

          login_fp.setChecked(true);

          break;
        
        case REQUEST_INIT_PASSWORD:

          // The password arrives only on success, and it is saved before the switch is checked.
          Utils.savePrefs("RESULT_PASSWORD", data.getStringExtra("resultPassword"));
          login_pw.setChecked(true);

          break;
        
        // Result of the import file picker. The dialog imports from the returned Uri, and a
        // successful import is reported on exit as isImportData.
        case 8002:
          if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
              ImportSummaryDialog dialog = new ImportSummaryDialog(this, uri);
              dialog.setOnDismissListener(dialogInterface -> {
                if (dialog.isImportSuccessful()) {
                  isImportSuccessful = true;
                }
              });
              dialog.show();
            }
          }
          break;
        


        case 21:
          // Result of the sync account picker; setAccount ignores a result without an account
          // name.
          setAccount(data);
          break;

        case 25:
          // The sync date row is refreshed only when the restore screen reports restoreOK.
          if ((data != null) && (data.getBooleanExtra("restoreOK", false))) {
            settingsSyncDate();
          }
          
          break;

        case REQUEST_SAF_SCOPED_STORAGE:
          // After the scoped-storage restore screen returns OK, only a single-button notice dialog
          // is shown.
          CustomDialog dialog_clean = new CustomDialog(this, getString(R.string.scoped_016), getString(R.string.dialog_03));
          dialog_clean.show();
          
          break;
        
        case 10000:
          isPurchases = true;
          
          break;
      }
    }
    // Runs after every result, including cancelled ones.
    Utils.lockState2 = false;
  }



  private void setAccount(Intent acc_intent) {
    String userName = acc_intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    if (userName == null) {
      return;
    }

    // Only a different account is stored. The sync name is cleared and both cached Drive services
    // are dropped, so the next sync starts with the new account. nFinish sees the change through
    // oldAccountName.
    if ((mAccountName == null) || ( ! mAccountName.equals(userName))) {
      mAccountName = userName;
      Utils.savePrefs("ACCOUNT_NAME", userName);

      Utils.savePrefs("SYNC_NAME", "");

      GoogleDriveUtils.mService = null;
      SyncActivity.mService = null;
      sync_account.setSummary(userName);

    }
  }

  
  @Override
  protected void onResume () {
    super.onResume();
    
    // The lock check is skipped once after the feedback email, then resumes on later returns.
    if ( ! callActivity) {
      Utils.onResumeLockState(this);
    }
    else {
      callActivity = false;
    }
  }
  
  /**
   * An account change, or a font scale change, recreates the main activity and sets no result.
   * isRefresh, set after a theme change, does the same. Otherwise the launching intent is returned
   * with RESULT_OK and flags for each setting that differs from its snapshot, so the caller can
   * update only what changed.
   */
  private void nFinish () {
    if ((oldAccountName != null) && ( ! oldAccountName.equals(mAccountName))) {
      // Drops the cached Drive service so it is rebuilt for the new account.
      mService = null;
      refresh();
    }
    else if ((oldEnableFontScale != Utils.pref.getBoolean("enable_fontScale", true)) ||
             (oldFontScale != Utils.pref.getFloat("fontScale", 1f))) {
      // Font scale changes need a full rebuild of the main activity instead of a result flag.
      refresh();
    }
    else {
      // After a theme change this screen was rebuilt and the main activity must be recreated too;
      // no result intent is sent in this case.
      if (isRefresh) {
        refresh();
      }
      else {
        // The launching intent is reused as the result, so extras set here are added to whatever
        // it already carried.
        Intent intent = getIntent();
        intent.putExtra("isPurchases", isPurchases);
        intent.putExtra("isImportData", isImportSuccessful);
        
        if (oldFontSize != Utils.pref.getInt("note_font", 16)) {
          intent.putExtra("isUpdateFontSize", true);
        }
        // Compared with the same default string as defaultData, so a style never saved does not
        // count as changed.
        if ( ! oldUrlStyle.equals(Utils.pref.getString("urlStyle", "#0EC8CF\u20151\u20151"))) {
          intent.putExtra("isUpdateUrlStyle", true);
        }
        if (oldTimestamp24 != timestamp_24.isChecked()) {
          intent.putExtra("isUpdateTimestamp24", true);
        }
        // The date format row is hidden for Korean and Japanese, so no date format flag is sent
        // there.
        if ( ! Utils.isKoJaLanguage()) {
          if (oldDateFormat != Utils.pref.getInt("date_format", 4)) {
            intent.putExtra("isUpdateDateFormat", true);
          }
        }
        if (oldHoliday != cal_holiday.isChecked()) {
          intent.putExtra("isUpdateHoliday", true);
        }
        // A country change matters only while holidays are enabled; with the switch off, the
        // country is not compared.
        if (cal_holiday.isChecked()) {
          if ( ! oldCountry.equals(Utils.pref.getString("CountryList", "Holiday"))) {
            intent.putExtra("isUpdateCountry", true);
          }
        }
        if (oldDarkPhoto != theme_photo.isChecked()) {
          intent.putExtra("isUpdateDarkPhoto", true);
        }

        setResult(Activity.RESULT_OK, intent);
      }
    }
    finish();
  }
  
  /**
   * PopActivity is a static reference to the main screen; recreate is skipped when it is null or
   * already finishing.
   */
  private void refresh () {
    if ((DecoDiaryActivity.PopActivity != null) && ( ! DecoDiaryActivity.PopActivity.isFinishing())) {
      DecoDiaryActivity.PopActivity.recreate();
    }
  }
  
  private void backPressedCallback () {
    // The callback is always enabled, so every back press goes to backAction instead of the
    // default finish.
    getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed () {
        backAction();
      }
    });
  }
  
  /**
   * A visible snackbar takes the first back press; the next one runs nFinish.
   */
  private void backAction () {
    if ((mSnackBar != null) && mSnackBar.isShown()) {
      mSnackBar.dismiss();
    }
    else {
      nFinish();
    }
  }
  
  @Override
  public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Storage permission: a grant clicks the item recorded in requestWriteCode again, and a denial
    // does nothing.
    if (requestCode == 9104) {
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        if (requestWriteCode == 1) {
          findViewById(R.id.restore_storage).performClick();
        }
        else if (requestWriteCode == 2) {
          findViewById(R.id.export_pdf).performClick();
        }
        else if (requestWriteCode == 3) {
          findViewById(R.id.data_export).performClick();
        }
      }
    }
    else if (requestCode == 9108) {
      // Account permission: a grant clicks the item recorded in requestAccountCode again. A denial
      // shows a snackbar whose action opens this app's system settings page.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        if (requestAccountCode == 1) {
          findViewById(R.id.sync_account).performClick();
        }
        else if (requestAccountCode == 2) {
          findViewById(R.id.restore_gdrive).performClick();
        }
        else if (requestAccountCode == 3) {
          findViewById(R.id.clean_gdrive).performClick();
        }
      }
      else {
        // Any exception from starting the settings screen is caught and ignored, so the snackbar
        // action cannot crash the activity.
        mSnackBar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.deco_063), Snackbar.LENGTH_LONG).setAction(getString(R.string.dialog_10), v -> {
          try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
          } catch (Exception e) {
          }
        });
        Utils.SnackBarStyle(this, mSnackBar);
        mSnackBar.show();
      }
    }
  }
}
