/*
 * Drives the diary's main screen: a memo timeline page and a folder page that switch inside one
 * DrawerLayout, with a left navigation drawer and a right options drawer. onCreate reads the list
 * settings from preferences, builds both lists from the shared db and then opens the saved start
 * page. Drawer item taps only record navItemId, and the drawer listener carries out the action
 * once that drawer has closed. Options chosen in the right drawer are written to preferences first
 * and applied to the list by UpdateListOptions when that drawer closes. Child screens are started
 * with request codes, and onActivityResult refreshes the lists and starts backups according to the
 * extras they return.
 */
package com.priviria.decodiary;

import static com.priviria.utils.PathUtils.DIRECTORY_DOWNLOAD;
import static com.priviria.utils.PathUtils.DIRECTORY_PHOTO;
import static com.priviria.utils.PathUtils.DIRECTORY_TEMP;
import static com.priviria.utils.PermissionUtils.checkAccountPermission;
import static com.priviria.utils.PermissionUtils.checkImagePermission;
import static com.priviria.utils.Utils.PASSWORD_LENGTH;
import static com.priviria.utils.Utils.callActivityForResult;
import static com.priviria.utils.Utils.clickInterval;
import static com.priviria.utils.Utils.currentView;
import static com.priviria.utils.Utils.db;
import static com.priviria.utils.Utils.deleteMemoFiles;
import static com.priviria.utils.Utils.downloadList;
import static com.priviria.utils.Utils.edit;
import static com.priviria.utils.Utils.getTime;
import static com.priviria.utils.Utils.holidaysDate;
import static com.priviria.utils.Utils.holidaysName;
import static com.priviria.utils.Utils.isPremium;
import static com.priviria.utils.Utils.koholidaysDate;
import static com.priviria.utils.Utils.koholidaysName;
import static com.priviria.utils.Utils.lockState;
import static com.priviria.utils.Utils.nativeAds;
import static com.priviria.utils.Utils.openGallery;
import static com.priviria.utils.Utils.playLayoutAnimation;
import static com.priviria.utils.Utils.pref;
import static com.priviria.utils.Utils.savePrefs;
import static com.priviria.utils.Utils.setDarkPhoto;
import static com.priviria.utils.Utils.showToast;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.priviria.audio.AudioListActivity;
import com.priviria.calendar.CalendarActivity;
import com.priviria.dialog.ColorPickerDialog;
import com.priviria.dialog.CustomDialog;
import com.priviria.dialog.MonthPicker;
import com.priviria.dialog.PopDialog;
import com.priviria.dialog.PremiumCalendarDialog;
import com.priviria.dialog.UpdateDialog;
import com.priviria.dialog.sfolderdialog.SFolderDialog;
import com.priviria.diary.DecoAddActivity;
import com.priviria.folder.FolderAddActivity;
import com.priviria.folder.FolderListAdapter;
import com.priviria.folder.helper.SimpleItemTouchHelperCallback;
import com.priviria.group.GroupFavoriteActivity;
import com.priviria.group.GroupFolderActivity;
import com.priviria.group.GroupTodoActivity;
import com.priviria.group2.SearchActivity;
import com.priviria.group2.TrashActivity;
import com.priviria.inapp.PurchaseHistory;
import com.priviria.lib.errorview.ErrorView;
import com.priviria.lib.indicatorseekbar.IndicatorSeekBar;
import com.priviria.lib.indicatorseekbar.OnSeekChangeListener;
import com.priviria.lib.indicatorseekbar.SeekParams;
import com.priviria.lib.springylib.SpringAnimationType;
import com.priviria.lib.springylib.SpringyAnimator;
import com.priviria.lib.timeline.RoundTimelineView;
import com.priviria.list.ListMemoAdapter;
import com.priviria.list.PinnedHeaderListView;
import com.priviria.nav.SettingsActivity;
import com.priviria.photo.PhotoFullScreenActivity;
import com.priviria.photo.PhotoListActivity;
import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.sqlite.table.Cover;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.sync.GoogleDriveUtils;
import com.priviria.sync.SyncActivity;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HolidayUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.PermissionUtils;
import com.priviria.utils.Utils;
import com.priviria.video.VideoListActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Extends SyncActivity, which supplies the Drive sync members used here but not declared here,
 * such as action_sync, sync_account, mService, mAccountName, mCustomDialog, mSnackBar, isSave and
 * the saveTime_launchBackup calls. FolderListAdapter calls back into it through
 * OnStartDragListener when a folder row should start dragging.
 */
public class DecoDiaryActivity extends SyncActivity implements FolderListAdapter.OnStartDragListener {

    /**
     * Time of the last back press that only showed the exit toast; nfinish compares the next press
     * against it.
     */
    private long pressTime;
    /**
     * Static handle to this activity, assigned in initUtils on each onCreate.
     */
    public static Activity PopActivity;

    private DrawerLayout activityMain;
    private RelativeLayout navDrawer, s_toolbar;
    private FrameLayout menuDrawer;
    private TextView main_title, s_title, folder_count;
    private ImageView action_01, action_02, favorite_icon, folder_color;
    private ImageView floating, s_all;
    private RelativeLayout seekBarLayout;
    private IndicatorSeekBar lineSeekBar;
    /**
     * check_01 to check_09 mirror listSimply, listBackground, listRichText, listMonthly, listFont,
     * listTimestamp, listChecklist, listFavorite and listDateDiff, in that order.
     * UpdateListOptions reads them back when the options drawer closes.
     */
    private CheckBox check_01, check_02, check_03, check_04, check_05, check_06, check_07, check_08, check_09;

    /**
     * Item tapped in a drawer, held until onDrawerClosed acts on it; -1 means no item, and
     * onDrawerOpened resets it so that closing a drawer without a tap does nothing.
     */
    private int navItemId = -1;
    /**
     * Nav text view currently drawn as selected, so that the next selection can give it back its
     * plain icon.
     */
    private TextView prevNavView;

    private View timelineView, categoryView, previousView;
    /**
     * thumbPos stays -1 until the user drags the line seek bar, which lets saveListLines skip the
     * write; mMonth runs from 1 to 12, not from Calendar's 0-based month.
     */
    private int mSortBy, mOrder, listLines, thumbPos = -1, mYear, mMonth;
    /**
     * Cached copies of the list preferences; UpdateListOptions compares them with the new values
     * to decide how much of the list to rebuild. isCoverView tells whether the nav drawer shows
     * the cover editor instead of its item list.
     */
    private boolean isCoverView, listSimply, listBackground, listRichText, listMonthly, listFont, listTimestamp, listChecklist, listFavorite, listDateDiff;
    /**
     * Set by the banner's AdListener once an ad has loaded; adViewVisibility uses it to choose
     * between showing the banner and starting a load.
     */
    private boolean isLoadAd;
    private TextView ymDate;
    private View listYm;
    private ErrorView emptyView;
    private PinnedHeaderListView memoList;
    private ListMemoAdapter memoAdapter;
    /**
     * Memos currently shown; memoListArray replaces this reference with a fresh query result
     * rather than filling the old list.
     */
    private ArrayList<Memo> memoArray = new ArrayList<>();
    private CircleImageView nav_avatar;
    private RoundTimelineView nav_timelineView;
    /**
     * Path of an image picked in cover view that is not saved yet; cleared when cover view opens
     * and consumed by saveAvatar when it closes.
     */
    private String newAvatarPath;
    /**
     * IDs of the folders the timeline is filtered to, where an empty list means all folders.
     * Persisted under the ListFolderIDs preference.
     */
    private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();

    private RecyclerView folderList;
    private FolderListAdapter folderAdapter;
    private ArrayList<Folder> folderArray = new ArrayList<>();
    private ItemTouchHelper mItemTouchHelper;
    private AdLoader adLoader;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: initUtils loads the preference fields and folder filter that
        // the later steps read, initToolbar needs the found views and the filter for
        // setFolderColor, and savedFields runs last because it picks the visible page and may
        // finish this activity or open the editor.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        initAds();
        initUtils();
        showUpdate();
        findViews();
        initToolbar();
        initNavigation();
        initMenuDrawer();
        initTimelineView();
        initFolderList();
        savedFields();

        syncGDrive();

        // From here on, back presses go through backAction.
        backPressedCallback();

        // The intro shows on top until it is skipped once (pref isIntro).
        if (!pref.getBoolean("isIntro", false)) startActivity(new Intent(this, IntroActivity.class));
    }

    /**
     * Loads the list settings from preferences. The default order depends on the sort: with
     * listSortBy 2 the default listOrder is 0, with any other sort it is 1.
     */
    private void initUtils() {
        PopActivity = this;
        multipleFolderIDs = initMultipleFolderIDs();
        mSortBy = pref.getInt("listSortBy", 0);
        mOrder = pref.getInt("listOrder", mSortBy == 2 ? 0 : 1);
        listSimply = pref.getBoolean("listSimply", false);
        listBackground = pref.getBoolean("listBackground", true);
        listRichText = pref.getBoolean("listRichText", true);
        listMonthly = pref.getBoolean("listMonthly", false);
        listFont = pref.getBoolean("listFont", false);
        listTimestamp = pref.getBoolean("listTimestamp", false);
        listChecklist = pref.getBoolean("listChecklist", false);
        listFavorite = pref.getBoolean("listFavorite", false);
        listDateDiff = pref.getBoolean("listDateDiff", false);
        listLines = pref.getInt("timeline_line", 3);

        // For the Korean language this runs only on the first launch: it turns calendar holidays
        // on with the Korean set, and CountryKo marks it done so that later user choices are not
        // overwritten.
        if (Utils.language.equals("ko") && !pref.getBoolean("CountryKo", false)) {
            edit.putBoolean("cal_holiday", true);
            edit.putString("CountryList", "Holiday_30"); // 대한민국
            edit.putBoolean("CountryKo", true);
            // Committed synchronously, before initHolidays below reads the holiday preferences.
            edit.commit();
        }
        initHolidays();

        // downloadList is static, so entries left by an earlier instance are dropped here.
        downloadList.clear();
    }

    /**
     * Must run before initToolbar and the other init steps, which all use these views.
     */
    private void findViews() {
        activityMain = findViewById(R.id.activity_main);
        navDrawer = findViewById(R.id.navDrawer);
        menuDrawer = findViewById(R.id.menuDrawer);
        nav_avatar = findViewById(R.id.nav_avatar);
        nav_timelineView = findViewById(R.id.nav_timelineView);
        main_title = findViewById(R.id.main_title);
        action_01 = findViewById(R.id.action_01);
        action_02 = findViewById(R.id.action_02);
        folder_color = findViewById(R.id.folder_color);
        folder_count = findViewById(R.id.folder_count);
        favorite_icon = findViewById(R.id.favorite_icon);
        action_sync = findViewById(R.id.action_sync);
        action_sync_fail = findViewById(R.id.action_sync_fail);
        floating = findViewById(R.id.floating_btn);
        mAdView = findViewById(R.id.adView);
        timelineView = findViewById(R.id.timelineView);
        categoryView = findViewById(R.id.categoryView);
        folderList = findViewById(R.id.folderList);

        sync_account = findViewById(R.id.nav_cover_account);
        sync_date = findViewById(R.id.nav_sync_date);
        sync_info = findViewById(R.id.nav_sync_info);
    }

    private void syncGDrive() {
        // Syncs only when the accounts permission is already granted and the intro has been
        // completed, so a first launch does not sync while the intro is showing.
        if (PermissionUtils.hasPermission(this, "android.permission.GET_ACCOUNTS") && pref.getBoolean("isIntro", false)) {
            startSyncDiaryGDrive();
        }
    }

    /**
     * To set up the toolbar section
     */
    private void initToolbar() {
        // Lets the layout draw behind the status bar; the padding set below moves both drawers'
        // content down by the status bar height to make up for it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        s_toolbar = findViewById(R.id.selection_toolbar);
        s_title = findViewById(R.id.selection_title);
        s_all = findViewById(R.id.selection_01);
        ImageView s_folder = findViewById(R.id.selection_02);
        ImageView s_delete = findViewById(R.id.selection_03);
        ImageView s_bgColor = findViewById(R.id.selection_04);

        s_all.setImageResource(R.drawable.ic_selection_all_s);
        s_folder.setImageResource(R.drawable.ic_selection_folder);
        s_delete.setImageResource(R.drawable.ic_action_delete_a);
        s_bgColor.setImageResource(R.drawable.ic_selection_bgcolor);
        // selection_04 is the background color action that selectedItemClick handles with a
        // ColorPickerDialog.
        s_bgColor.setVisibility(View.VISIBLE);

        setFolderColor();

        int height = Utils.getStatusBarHeight(this);
        navDrawer.setPadding(0, height, 0, 0);
        menuDrawer.setPadding(0, height, 0, 0);
    }

    private void setToolbarActionItem() {
        // currentView 0 is the timeline, where action_01 opens the options drawer and the folder
        // filter dot and count show; 1 is the folder page, where action_01 adds a folder and
        // action_02 toggles edit mode. Any other value leaves the toolbar as it is.
        switch (currentView) {
            case 0:
                main_title.setText(getString(R.string.title_53));
                favorite_icon.setVisibility(listFavorite ? View.VISIBLE : View.GONE);
                action_01.setImageResource(R.drawable.ic_action_menu);
                ((TextView) findViewById(R.id.action_01_word)).setText(R.string.main_word_options);
                action_02.setVisibility(View.GONE);
                folder_color.setVisibility(View.VISIBLE);
                folder_count.setVisibility(View.VISIBLE);
                break;
            case 1:
                main_title.setText(getString(R.string.title_04));
                favorite_icon.setVisibility(View.GONE);
                action_01.setImageResource(R.drawable.ic_action_add);
                ((TextView) findViewById(R.id.action_01_word)).setText(R.string.main_word_add);
                action_02.setVisibility(View.VISIBLE);
                folder_color.setVisibility(View.GONE);
                folder_count.setVisibility(View.GONE);
                break;
        }
    }

    private void initNavigation() {
        activityMain.addDrawerListener(drawerListener);
        // Locked closed, the options drawer cannot be swiped open; it opens only through
        // OpenMenuDrawer from action_01, because a locked drawer can still be opened from code.
        activityMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, menuDrawer);
        initCover();
        navVisibleItem();
    }

    private void navVisibleItem() {
        // Reveals the premium-only calendar and checklist items and lengthens the timeline
        // decoration to match; for other users this method changes nothing.
        if (isPremium()) {
            findViewById(R.id.nav_calendar).setVisibility(View.VISIBLE);   // 달력
            findViewById(R.id.nav_checkbox).setVisibility(View.VISIBLE);   // 체크리스트
            setTimelineHeight();
        }
    }

    private void setTimelineHeight() {
        // Decoration height: 176dp in cover view, otherwise 530dp for premium users, who see the
        // two extra items, and 430dp for the rest.
        nav_timelineView.setLayoutParams(new RelativeLayout.LayoutParams(
                Utils.dp2px(74), Utils.dp2px(isCoverView ? 176 : isPremium() ? 530 : 430)));
    }

    public void initHolidays() {
        // Rebuilds the static holiday lists, clearing them first so that turning holidays off
        // leaves them empty. CountryList is an underscore-separated list whose first token is
        // skipped, so Holiday_30 gives the single code 30.
        koholidaysName.clear();
        koholidaysDate.clear();
        holidaysName.clear();
        holidaysDate.clear();
        if (pref.getBoolean("cal_holiday", Utils.isKoJaLanguage())) {
            String country_list = pref.getString("CountryList", "Holiday");
            String[] countries = country_list.split("_");
            for (int i = 1; i < countries.length; i++) {
                // Code 30 takes its entries from HolidayUtils.getKoreaHolidays into the ko lists;
                // any other code reads the preference stored under that code name. Both strings
                // are split on colons with the first segment skipped, and each remaining segment
                // is name_date, split into a name and a date.
                if (countries[i].equals("30")) {
                    String[] kodateList = HolidayUtils.getKoreaHolidays().split(":");
                    for (int k = 1; k < kodateList.length; k++) {
                        String[] date = kodateList[k].split("_");
                        koholidaysName.add(date[0]);
                        koholidaysDate.add(date[1]);
                    }
                } else {
                    String countryHolidays = pref.getString(countries[i], "");
                    String[] dateList = countryHolidays.split(":");
                    for (int k = 1; k < dateList.length; k++) {
                        String[] date = dateList[k].split("_");
                        holidaysName.add(date[0]);
                        holidaysDate.add(date[1]);
                    }
                }
            }
        }
    }

    /** Main View */
    private void initTimelineView() {
        // Sets up the month header first, then queries memoArray, because the adapter below is
        // built from that list and the cached settings.
        memoList = findViewById(R.id.memoList);
        emptyView = findViewById(R.id.emptyView);

        listYm = findViewById(R.id.list_ym);
        ymDate = findViewById(R.id.list_ym_date);
        initDate();
        ymDate.setText(DateUtils.format(String.valueOf(mYear), String.valueOf(mMonth)));

        // The picker's dismiss reloads only when it was confirmed with a month different from the
        // one shown.
        ymDate.setOnClickListener(v -> {
            MonthPicker monthPicker = new MonthPicker(this, mYear, mMonth);
            monthPicker.setOnDismissListener(dialogInterface -> {
                if (monthPicker.isOK &&
                        (mYear != monthPicker.selectedYear || mMonth != monthPicker.selectedMonth)) {
                    mYear = monthPicker.selectedYear;
                    mMonth = monthPicker.selectedMonth;
                    UpdateListByDate();
                }
            });
            monthPicker.show();
        });

        findViewById(R.id.list_ym_prev).setOnClickListener(v -> {
            // The previous month wraps from month 1 of year Y to month 12 of year Y-1; other
            // months just step down.
            if (mMonth <= 1) {
                mMonth = 12;
                mYear--;
            } else {
                mMonth--;
            }
            UpdateListByDate();
        });

        findViewById(R.id.list_ym_next).setOnClickListener(v -> {
            // The next month wraps from month 12 of year Y to month 1 of year Y+1; other months
            // just step up.
            if (mMonth > 11) {
                mMonth = 1;
                mYear++;
            } else {
                mMonth++;
            }
            UpdateListByDate();
        });

        listYmVisibility();

        memoListArray();
        memoAdapter = new ListMemoAdapter(this, Glide.with(this), memoArray,
                mSortBy, listLines, listMonthly, listSimply, listBackground, listRichText, listFont, listTimestamp, listChecklist, listFavorite, listDateDiff);
        memoList.setLayoutManager(new LinearLayoutManager(this));
        memoList.setPinnedHeaderInterface(memoAdapter);
        memoList.setAdapter(memoAdapter);

        playLayoutAnimation(this, memoList, 1);
        // Shows emptyView in place of the list when the query returned no memos.
        emptyMemoList();
    }

    private void initDate() {
        GregorianCalendar calendar = new GregorianCalendar();
        mYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to give the 1 to 12 month that the picker,
        // the arrows and memoListArray use.
        mMonth = calendar.get(Calendar.MONTH) + 1;
    }

    private void UpdateListByDate() {
        // Shared by the picker and both arrows: redraws the header text, replays the list
        // animation and runs the query again for the new month.
        ymDate.setText(DateUtils.format(String.valueOf(mYear), String.valueOf(mMonth)));
        playLayoutAnimation(this, memoList, 1);
        UpdateMemoList();
    }

    private void listYmVisibility() {
        listYm.setVisibility(listMonthly ? View.VISIBLE : View.GONE);
        listScrollFlags();
    }

    public void listScrollFlags() {
        CollapsingToolbarLayout mToolbarLayput = findViewById(R.id.list_toolbar);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbarLayput.getLayoutParams();
        // In monthly mode the list_toolbar layout scrolls away with the list, comes back on any
        // upward scroll and snaps; otherwise the flags are 0 and it stays in place.
        params.setScrollFlags(listMonthly ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP : 0);
    }

    /**
     * To set up the MemoList section
     */
    private void memoListArray() {
        // Chooses one of four queries: all memos or only those in multipleFolderIDs, each either
        // for one month or for all dates. The month key is the year, a dash and the month passed
        // through Utils.doubleString.
        if (multipleFolderIDs.isEmpty()) {
            if (listMonthly) { // 월간
                memoArray = db.getMonthlyMemoList(mYear + "-" + Utils.doubleString(mMonth),
                        mSortBy, mOrder, listFavorite);
            } else { // 전체(날짜)
                memoArray = db.getAllMemoList(mSortBy, mOrder, listFavorite);
            }
        } else { // 카테고리
            if (listMonthly) { // 월간
                memoArray = db.getMonthlyMemoList(mYear + "-" + Utils.doubleString(mMonth),
                        mSortBy, mOrder, multipleFolderIDs, listFavorite);
            } else {
                memoArray = db.getAllMemoList(mSortBy, mOrder, multipleFolderIDs, listFavorite);
            }
        }
    }

    private void emptyMemoList() {
        // Shows emptyView in place of the list when memoArray is empty.
        boolean isEmpty = memoArray.isEmpty();
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        memoList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private ArrayList<Integer> initMultipleFolderIDs() {
        ArrayList<Integer> multipleFolderIDs = new ArrayList<>();
        String savedIDs = pref.getString("ListFolderIDs", "");
        if (!TextUtils.isEmpty(savedIDs)) {
            String[] ids = savedIDs.split("\u2015");
            for (String id : ids) {
                int savedId = Integer.parseInt(id);
                Folder folder = db.getFolder(savedId);
                if (folder != null) {
                    multipleFolderIDs.add(savedId);
                }
            }
        }
        return multipleFolderIDs;
    }

    private void saveMultipleFolderIDs(ArrayList<Integer> folderIDs) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (int id : folderIDs) {
            if (count > 0) {
                builder.append("\u2015");
            }
            builder.append(id);
            count++;
        }
        savePrefs("ListFolderIDs", builder.toString());
    }

    private void setFolderColor() {
        // With a filter set, tints the dot with the color of the first selected folder and shows
        // how many folders are selected; without one, restores the plain icon and a blank count.
        // Color.parseColor needs the folder's stored color to be a parseable color string.
        if (!multipleFolderIDs.isEmpty()) {
            Folder folder = db.getFolder(multipleFolderIDs.get(0).intValue());
            folder_color.setImageResource(R.drawable.oval_primary);
            folder_color.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
            folder_count.setText(String.valueOf(multipleFolderIDs.size()));
        } else {
            folder_color.setImageResource(R.drawable.ic_category_color);
            folder_color.clearColorFilter();
            folder_count.setText("");
        }
    }

    /**
     * To set up the FolderList section
     */
    private void initFolderList() {
        // Makes sure folder 1 exists before loading the folders, then attaches an ItemTouchHelper
        // built from the adapter, so drags started through onStartDrag reorder the rows.
        createDefaultFolder();
        folderArray = db.getAllFolderPos();
        folderList.setHasFixedSize(true);
        folderList.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        folderList.setLayoutManager(manager);
        folderAdapter = new FolderListAdapter(this, this, folderArray);
        folderList.setAdapter(folderAdapter);

        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(folderAdapter, this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(folderList);
    }

    private void createDefaultFolder() {
        // Creates folder ID 1 only when the folder table is empty. ID 1 is the fallback folder:
        // FolderDeleteItemClick refuses to delete it and moves the memos of any other deleted
        // folder into it.
        if (db.getAllFolderCount() == 0) {
            Folder folder = new Folder();
            folder.setId(1);
            folder.setName(getString(R.string.category_13));
            folder.setColor(Utils.getHex(-1408774));
            folder.setPosition(0);
            db.CreateFolder(folder);
        }
    }

    private void emptyFolderList() {
        boolean isEmpty = folderArray.isEmpty();
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        memoList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by FolderListAdapter to begin dragging the given row through mItemTouchHelper.
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void RestoreUpdateViews() {
        // Replaces the shared db helper with DecoDBHelper.reInstance before the refreshes query
        // it. The view updates are posted to the UI thread, so callers on a background thread can
        // use this method.
        db = DecoDBHelper.reInstance(this);
        runOnUiThread(() -> {
            UpdateMemoList();
            UpdateFolderList();
            initCover();
        });
    }

    public void SyncUpdateViews() {
        // The list refreshes are posted to the UI thread, while saveTime_launchBackupMemo runs on
        // the calling thread and may run before the refresh does.
        runOnUiThread(() -> {
            UpdateMemoList();
            UpdateFolderList();
        });
        saveTime_launchBackupMemo();
    }

    public void UpdateMemoList() {
        // Does nothing until initTimelineView has built memoAdapter. After that it queries again
        // and swaps the result into the same adapter with the cached settings.
        if (memoAdapter != null) {
            memoListArray();
            memoAdapter.swapData(memoArray, mSortBy, listLines, listMonthly,
                    listSimply, listBackground, listRichText, listFont, listTimestamp,
                    listChecklist, listFavorite, listDateDiff);
            emptyMemoList();
        }
    }

    private void UpdateFolderList() {
        // Reloads the folders from db and swaps them into the existing adapter.
        folderArray = db.getAllFolderPos();
        folderAdapter.swapData(folderArray);
    }

    public void UpdateListOptions() {
        // saveListLines must run first: it writes the seek bar value to timeline_line, which sLine
        // reads next. Sort and order come from the preferences that the radio groups wrote, while
        // the check boxes are read directly.
        saveListLines();
        int sSortby = pref.getInt("listSortBy", 0);
        int sOrder = pref.getInt("listOrder", sSortby == 2 ? 0 : 1);
        int sLine = pref.getInt("timeline_line", 3);
        boolean bSimply = check_01.isChecked();
        boolean bBackground = check_02.isChecked();
        boolean bRichText = check_03.isChecked();
        boolean bMonthly = check_04.isChecked();
        boolean bFont = check_05.isChecked();
        boolean bTimestamp = check_06.isChecked();
        boolean bChecklist = check_07.isChecked();
        boolean bFavorite = check_08.isChecked();
        boolean bDateDiff = check_09.isChecked();

        boolean isSortBy = mSortBy == sSortby;
        boolean isOrder = mOrder == sOrder;
        boolean isLines = listLines == sLine;
        boolean isMonthly = listMonthly == bMonthly;
        boolean isSimply = listSimply == bSimply;
        boolean isBackground = listBackground == bBackground;
        boolean isRichText = listRichText == bRichText;
        boolean isFont = listFont == bFont;
        boolean isTimestamp = listTimestamp == bTimestamp;
        boolean isChecklist = listChecklist == bChecklist;
        boolean isFavorite = listFavorite == bFavorite;
        boolean isDateDiff = listDateDiff == bDateDiff;

        // When every value matches its cached field, the list is left untouched.
        if (isSortBy && isOrder && isLines && isMonthly && isSimply
                && isBackground && isRichText && isFont && isTimestamp && isChecklist && isFavorite && isDateDiff)
            return;

        mSortBy = sSortby;
        mOrder = sOrder;
        listLines = sLine;
        listMonthly = bMonthly;
        listSimply = bSimply;
        listBackground = bBackground;
        listRichText = bRichText;
        listFont = bFont;
        listTimestamp = bTimestamp;
        listChecklist = bChecklist;
        listFavorite = bFavorite;
        listDateDiff = bDateDiff;

        // In simple mode the timestamp option and the line seek bar are hidden, as initMenuDrawer
        // also does.
        check_06.setVisibility(listSimply ? View.GONE : View.VISIBLE);
        seekBarLayout.setVisibility(listSimply ? View.GONE : View.VISIBLE);

        // Only sort, order, monthly and favorite change which memos are queried or their order, so
        // only they trigger a new query. A monthly change also shows or hides the month header,
        // and a favorite change animates the toolbar star.
        if (!isSortBy || !isOrder || !isMonthly || !isFavorite) {
            if (!isMonthly) listYmVisibility();
            if (!isFavorite) favoriteIconVisibility(bFavorite);
            memoListArray();
        }
        // update simply
        if (!isSimply || !isMonthly) {
            // A change of simple or monthly mode replaces the adapter completely instead of
            // swapping data into it.
            memoAdapter = new ListMemoAdapter(this, Glide.with(this), memoArray,
                    mSortBy, listLines, listMonthly, listSimply, listBackground, listRichText,
                    listFont, listTimestamp, listChecklist, listFavorite, listDateDiff);
            memoList.setPinnedHeaderInterface(memoAdapter);
            memoList.setAdapter(memoAdapter);
        } else if (!bSimply || !isSortBy || !isOrder || !isBackground || !isRichText || !isFont || !isChecklist || !isFavorite || !isDateDiff) {
            memoAdapter.swapData(memoArray, mSortBy, listLines, listMonthly, listSimply,
                    listBackground, listRichText, listFont, listTimestamp, listChecklist, listFavorite, listDateDiff);
        } else {
            return;
        }
        playLayoutAnimation(this, memoList, 1);
        emptyMemoList();
    }

    /**
     * Actions chosen in either drawer are carried out only when onDrawerClosed fires, after the
     * close animation has finished.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // Clears any earlier choice, so a drawer closed without a tap does nothing.
            navItemId = -1;
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            // Left drawer: the timeline and folder pages switch only when not already shown, and
            // switching to the timeline first ends any memo selection.
            if (drawerView.getId() == R.id.navDrawer) {
                switch (navItemId) {
                    case R.id.nav_timeline:
                        if (currentView != 0) {
                            closeDrawerCheck();
                            pageAnimation(timelineView);
                            initTimeline();
                        }
                        break;
                    case R.id.nav_category:
                        if (currentView != 1) {
                            pageAnimation(categoryView);
                            initCategory();
                        }
                        break;
                    case R.id.nav_calendar:
                        // mainNavItemClick2 defers to this case only for non-premium users;
                        // premium users open the calendar directly.
                        new PremiumCalendarDialog(DecoDiaryActivity.this, 0).show();
                        break;
                    case R.id.nav_video:
                        new PremiumCalendarDialog(DecoDiaryActivity.this, 2).show();
                        break;
                    case R.id.nav_search:
                        Intent intent = new Intent(DecoDiaryActivity.this, SearchActivity.class);
                        callActivityForResult(DecoDiaryActivity.this, intent, 106);
                        break;
                    case R.id.nav_add:
                        NewMemoIntent(0);
                        break;
                }
            } else if (drawerView.getId() == R.id.menuDrawer) {
                // Closing the options drawer always applies the pending list options first,
                // whether or not an item was tapped.
                UpdateListOptions();
                switch (navItemId) {
                    case R.id.menu_nav_01:
                        if (currentView == 0) {
                            // menu_nav_01 enters selection mode with nothing selected: position -1
                            // makes setSelectedItemToggle only set the count to 0.
                            MemoListItemLongClick(-1);
                        }
                        break;
                    case R.id.menu_nav_02:
                        launchSyncDiaryGDrive();
                        break;
                    case R.id.menu_nav_03:
                        settingsIntent();
                        break;
                }
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    };

    public void OpenDrawer(View view) {
        activityMain.openDrawer(navDrawer);
    }

    public boolean isOpenDrawer() {
        return activityMain.isDrawerOpen(GravityCompat.START);
    }

    private void closeDrawerCheck() {
        if (memoAdapter.isSelection()) {
            unSelection();
        }
    }

    private void OpenMenuDrawer() {
        activityMain.openDrawer(menuDrawer);
    }

    private boolean isOpenMenuDrawer() {
        return activityMain.isDrawerOpen(GravityCompat.END);
    }

    private void initMenuDrawer() {
        // Copies the cached settings into the drawer's controls. The radio groups and check boxes
        // only write preferences; nothing changes on screen until the drawer closes and
        // UpdateListOptions compares the new values.
        switch (mSortBy) {
            case 0:
                ((RadioButton) findViewById(R.id.radio_01)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.radio_02)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.radio_03)).setChecked(true);
                break;
        }
        switch (mOrder) {
            case 0:
                ((RadioButton) findViewById(R.id.radio_06)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.radio_05)).setChecked(true);
                break;
        }
        RadioGroup r_group1 = findViewById(R.id.radioGroup_01);
        r_group1.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radio_01:
                    savePrefs("listSortBy", 0);
                    break;
                case R.id.radio_02:
                    savePrefs("listSortBy", 1);
                    break;
                case R.id.radio_03:
                    savePrefs("listSortBy", 2);
                    break;
            }
        });
        RadioGroup r_group3 = findViewById(R.id.radioGroup_03);
        // radio_05 stores listOrder 1 and radio_06 stores 0, matching the order switch above.
        r_group3.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radio_05:
                    savePrefs("listOrder", 1);
                    break;
                case R.id.radio_06:
                    savePrefs("listOrder", 0);
                    break;
            }
        });


        check_01 = findViewById(R.id.check_01);
        check_02 = findViewById(R.id.check_02);
        check_03 = findViewById(R.id.check_03);
        check_04 = findViewById(R.id.check_04);
        check_05 = findViewById(R.id.check_05);
        check_06 = findViewById(R.id.check_06);
        check_07 = findViewById(R.id.check_07);
        check_08 = findViewById(R.id.check_08);
        check_09 = findViewById(R.id.check_09);

        check_01.setChecked(listSimply);
        check_02.setChecked(listBackground);
        check_03.setChecked(listRichText);
        check_04.setChecked(listMonthly);
        check_05.setChecked(listFont);
        check_06.setChecked(listTimestamp);
        check_07.setChecked(listChecklist);
        check_08.setChecked(listFavorite);
        check_09.setChecked(listDateDiff);

        seekBarLayout = findViewById(R.id.seekBar_layout);
        lineSeekBar = findViewById(R.id.lines_seekBar);
        tvTickError = findViewById(R.id.tick_text_error);
        initLinesSeekBar(listLines);
        setLinesSeekBarListener();

        // The font and checklist options appear only for premium users.
        check_05.setVisibility(isPremium() ? View.VISIBLE : View.GONE);
        check_07.setVisibility(isPremium() ? View.VISIBLE : View.GONE);

        check_06.setVisibility(listSimply ? View.GONE : View.VISIBLE);
        seekBarLayout.setVisibility(listSimply ? View.GONE : View.VISIBLE);
    }

    private TextView tvTickError;

    public void initLinesSeekBar(int lines) {
        // Integer.MAX_VALUE is the stored value for the last tick, and tick_text_error shows only
        // for that setting.
        lineSeekBar.setProgress(lines);
        tvTickError.setVisibility(lines == Integer.MAX_VALUE ? View.VISIBLE : View.GONE);
    }

    private void setLinesSeekBarListener() {
        // Only drags by the user update thumbPos. Tick 5 is the last tick, which saveListLines
        // stores as Integer.MAX_VALUE, and the tick_text_error label is shown only there.
        lineSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (seekParams.fromUser) {
                    thumbPos = seekParams.thumbPosition;
                    tvTickError.setVisibility(thumbPos == 5 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
    }

    private void saveListLines() {
        // With thumbPos still -1 the user never moved the bar, so the preference keeps its value.
        // Ticks 0 to 4 give 3 to 7 lines, for example tick 2 gives 5, and tick 5 gives
        // Integer.MAX_VALUE.
        if (thumbPos == -1) return;
        int lines = thumbPos == 5 ? Integer.MAX_VALUE : thumbPos + 3;
        savePrefs("timeline_line", lines);
    }

    public void mainNavItemClick(View v) {
        // For items that act only after the drawer closes: highlights the item, records it in
        // navItemId and closes the left drawer.
        if (!clickInterval()) return;

        setSelectedNavItemView(v);
        navItemId = v.getId();
        activityMain.closeDrawer(navDrawer);
    }

    public void mainNavItemClick2(View v) {
        // For items that act at once, without waiting for the drawer to close. The audio, photo
        // and video screens share request code 113, so onActivityResult refreshes the same way for
        // all three.
        if (!clickInterval()) return;

        switch (v.getId()) {
            case R.id.nav_calendar:
                if (isPremium()) {
                    calendarIntent();
                } else {
                    navItemId = v.getId();
                    activityMain.closeDrawer(navDrawer);
                }
                break;
            case R.id.nav_checkbox:
                Intent intent = new Intent(this, GroupTodoActivity.class);
                callActivityForResult(this, intent, 104);
                break;
            case R.id.nav_audio:
                Intent audio = new Intent(this, AudioListActivity.class);
                callActivityForResult(this, audio, 113);
                break;
            case R.id.nav_photo:
                Intent images = new Intent(this, PhotoListActivity.class);
                callActivityForResult(this, images, 113);
                break;
            case R.id.nav_video:
                Intent video = new Intent(this, VideoListActivity.class);
                callActivityForResult(this, video, 113);
                break;
            case R.id.nav_favorites:
                Intent favorite = new Intent(this, GroupFavoriteActivity.class);
                callActivityForResult(this, favorite, 105);
                break;
            case R.id.nav_trash:
                Intent trash = new Intent(this, TrashActivity.class);
                callActivityForResult(this, trash, 107);
                break;

            /** Cover View */
            case R.id.nav_avatar_s:
            // Both the small avatar and the back button toggle cover view; leaving it saves a
            // newly picked avatar.
            case R.id.nav_back:
                toggleCoverView();
                break;

            case R.id.nav_cover_sync:
                launchSyncDiaryGDrive();
                break;

            case R.id.nav_cover_photo:
                // 9105 and 9108 are the codes that onRequestPermissionsResult uses to run these
                // actions once the permission is granted.
                if (checkImagePermission(this, 9105)) {
                    openGallery(this, 1);
                }
                break;

            case R.id.nav_cover_account:
                if (checkAccountPermission(this, 9108)) {
                    launchGooglePicker(this);
                }
                break;

            case R.id.nav_settings:
                settingsIntent();
                break;
        }
    }

    public void menuNavItemClick(View v) {
        if (!clickInterval()) return;

        navItemId = v.getId();
        activityMain.closeDrawer(menuDrawer);
    }

    public void menuNavItemClick2(View v) {
        // A tap the click interval ignores is undone, so the box keeps showing the saved value.
        if (!clickInterval()) { ((CheckBox) v).toggle(); return; }

        // Each box only saves its preference here; the list takes the new values from the boxes
        // when the options drawer closes.
        switch (v.getId()) {
            case R.id.check_01:
                savePrefs("listSimply", check_01.isChecked());
                break;
            case R.id.check_02:
                savePrefs("listBackground", check_02.isChecked());
                break;
            case R.id.check_03:
                savePrefs("listRichText", check_03.isChecked());
                break;
            case R.id.check_04:
                savePrefs("listMonthly", check_04.isChecked());
                break;
            case R.id.check_05:
                savePrefs("listFont", check_05.isChecked());
                break;
            case R.id.check_06:
                savePrefs("listTimestamp", check_06.isChecked());
                break;
            case R.id.check_07:
                savePrefs("listChecklist", check_07.isChecked());
                break;
            case R.id.check_08:
                savePrefs("listFavorite", check_08.isChecked());
                break;
            case R.id.check_09:
                savePrefs("listDateDiff", check_09.isChecked());
                break;
        }
    }

    /**
     * Shared by the folder filter dialog and the move-to-folder dialog; each listener reads
     * whichever instance was created last.
     */
    private SFolderDialog sDialog;

    public void actionItemClick(View v) {
        if (!clickInterval()) return;

        // action_01 and action_02 depend on the page: on the timeline action_01 opens the options
        // drawer, and on the folder page it adds a folder in mode 0 while action_02 toggles folder
        // edit mode.
        switch (v.getId()) {
            case R.id.action_nav:
                OpenDrawer(v);
                break;

            case R.id.action_01:
                switch (currentView) {
                    case 0:
                        OpenMenuDrawer();
                        break;
                    case 1:
                        Intent intents = new Intent(this, FolderAddActivity.class);
                        intents.putExtra("folder_mode", 0);
                        callActivityForResult(this, intents, 101);
                        break;
                }
                break;

            case R.id.action_02:
                switch (currentView) {
                    case 0:
                        break;
                    case 1:
                        folderAdapter.toggleEditMode();
                        break;
                }
                break;

            case R.id.action_sync:
                launchSyncDiaryGDrive();
                break;

            case R.id.folder_color:
                // The folder dot opens the filter dialog, preset with the current filter, only on
                // the timeline.
                if (currentView == 0) {
                    sDialog = new SFolderDialog(this, getString(R.string.memo_127),
                            getString(R.string.dialog_16), getString(R.string.dialog_15),
                            doNotSelectFolderClickListener, selectFolderClickListener, multipleFolderIDs);
                    sDialog.show();
                }
                break;

            case R.id.floating_btn:
                NewMemoIntent(0);
                break;
        }
    }

    /**
     * Begin
     * Folder Item Click Listener
     */
    private final View.OnClickListener doNotSelectFolderClickListener = view -> {
        // Clears the filter only if one was set. The reload is posted 100 ms later, so the dialog
        // is dismissed before the list animates and is queried again.
        if (!multipleFolderIDs.isEmpty()) {
            multipleFolderIDs = new ArrayList<>();
            savePrefs("ListFolderIDs", "");

            setFolderColor();
            new Handler().postDelayed(() -> {
                playLayoutAnimation(DecoDiaryActivity.this, memoList, 1);
                UpdateMemoList();
            }, 100);
        }
        sDialog.dismiss();
    };

    private final View.OnClickListener selectFolderClickListener = view -> {
        // An empty choice is rejected with a toast, and the dialog stays open.
        if (sDialog.getSelectedCount() == 0) {
            showToast(DecoDiaryActivity.this, getString(R.string.memo_077));
            return;
        }

        // 복제
        ArrayList<Integer> beforeFolderIDs = (ArrayList<Integer>) multipleFolderIDs.clone();
        // The new filter is built from the dialog's checked array: entries are read up to the
        // selected count, and each entry marked true adds its folder ID.
        multipleFolderIDs = new ArrayList<>();
        SparseBooleanArray checked = sDialog.getSelectedIds();
        for (int i = 0; i < sDialog.getSelectedCount(); i++) {
            if (checked.valueAt(i)) {
                int id = sDialog.getSelectedFolderID(checked.keyAt(i));
                multipleFolderIDs.add(id);
            }
        }

        // 폴더가 변경된 경우에만 업데이트
        if (!beforeFolderIDs.containsAll(multipleFolderIDs) || !multipleFolderIDs.containsAll(beforeFolderIDs)) {
            // The containsAll test in both directions ignores order, so choosing [5, 3] after [3,
            // 5] never reaches this save and reload.
            saveMultipleFolderIDs(multipleFolderIDs);

            setFolderColor();
            new Handler().postDelayed(() -> {
                playLayoutAnimation(DecoDiaryActivity.this, memoList, 1);
                UpdateMemoList();
            }, 100);
        }
        sDialog.dismiss();
    };

    public void FolderListItemClick(Folder folder) {
        // Opens the folder's memos with code 103, whose OK result refreshes both lists.
        Intent intent = new Intent(this, GroupFolderActivity.class);
        intent.putExtra("folder_id", folder.getId());
        callActivityForResult(this, intent, 103);
    }

    public void FolderEditItemClick(Folder folder) {
        // Mode 1 edits the given folder, while actionItemClick uses mode 0 to add one; both return
        // with code 101.
        Intent intent = new Intent(this, FolderAddActivity.class);
        intent.putExtra("folder_mode", 1);
        intent.putExtra("folder_id", folder.getId());
        callActivityForResult(this, intent, 101);
    }

    /**
     * Folder waiting for delete confirmation, read by deleteFolderClickListener.
     */
    private Folder sFolder;

    public void FolderDeleteItemClick(Folder folder) {
        sFolder = folder;
        // Folder 1 cannot be deleted and only gets an information dialog; any other folder gets a
        // confirmation that names it and folder 1, where its memos will go.
        if (folder.getId() == 1) {
            mCustomDialog = new CustomDialog(this, getString(R.string.category_20),
                    getString(R.string.memo_015), getString(R.string.dialog_03),
                    dismissClickListener);
            mCustomDialog.show();
        } else {
            String messages = String.format(getString(R.string.memo_016), folder.getName(), db.getFolder(1L).getName());
            mCustomDialog = new CustomDialog(this, getString(R.string.memo_017), messages,
                    getString(R.string.dialog_05), getString(R.string.dialog_01),
                    deleteFolderClickListener, dismissClickListener);
            mCustomDialog.show();
        }
    }

    private final View.OnClickListener deleteFolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Memos are moved to folder 1 before the folder row is removed, so no memo is left
            // pointing at a deleted folder.
            ArrayList<Memo> movedMemos = db.getAllMemoListByFolder(sFolder.getId(), 0, 0);
            for (Memo memo : movedMemos) {
                db.updateMemoFolder(memo.getId(), 1L); // default folder
            }
            db.deleteFolder(sFolder);
            UpdateFolderList();
            // SyncUpdateViews also reloads the memos, whose folder has changed, and calls
            // saveTime_launchBackupMemo.
            SyncUpdateViews();
            showToast(DecoDiaryActivity.this, getString(R.string.file_05));

            mCustomDialog.dismiss();
        }
    };
    /** Folder Item Click Listener */


    public void MemoListItemClick(int position) {
        // Outside selection mode a tap opens the memo; inside it, a tap toggles the row.
        if (!memoAdapter.isSelection()) {
            ListItemIntent(memoArray, position);
        } else {
            setSelectedItemToggle(position);
        }
    }

    public void MemoListItemLongClick(int position) {
        // 빈 데이터 클릭 막기
        if (memoAdapter.getItemCount() == 0) return;

        // A long press starts selection mode and selects the row; once selection mode is on, it
        // only toggles.
        if (!memoAdapter.isSelection()) {
            setSelection();
            setSelectedItemToggle(position);
        } else {
            setSelectedItemToggle(position);
        }
    }

    private void ListItemIntent(ArrayList<Memo> memoArray, int position) {
        // The editor gets the whole list through the static Utils.mMemoArray and the index through
        // the intent, so position must index into the list passed here.
        Utils.mMemoArray = memoArray; // static model list
        Intent intent = new Intent(this, DecoAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);
        callActivityForResult(this, intent, 100);
    }

    public void fullscreenPhotoView(int position, ArrayList<String> photoArray) {
        // Request code 102 has no case in onActivityResult, so returning from the viewer only
        // resets lockState.
        Intent intent = new Intent(this, PhotoFullScreenActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("photoArray", photoArray);
        callActivityForResult(this, intent, 102);
    }

    /**
     * 새 메모 추가 Intent
     */
    private void NewMemoIntent(int mode) {
       // Mode 0 creates a new memo; savedFields passes the mode stored in the savedState snapshot
       // instead.
       Intent intent = new Intent(this, DecoAddActivity.class);
       intent.putExtra("memo_mode", mode);
       callActivityForResult(this, intent, 100);
    }

    /**
     * 환경 설정 Intent
     */
    public void settingsIntent() {
        Intent intent = new Intent(this, SettingsActivity.class);
        callActivityForResult(this, intent, 108);
    }

    /**
     * 달력 Intent
     */
    private void calendarIntent() {
        Intent intent = new Intent(this, CalendarActivity.class);
        callActivityForResult(this, intent, 109);
    }

    /**
     * Selected item onClick Action
     * 아이템이 선택된(toggle) 이후 상태 설정을 담당하는 매서드입니다.
     */
    private void setSelectedItemToggle(int position) {
        // Position -1 only resets the title count, for selection mode entered without a row.
        if (position == -1) {
            s_title.setText(String.valueOf(0));
            return;
        }
        memoAdapter.toggleSelection(position);

        int count = memoAdapter.getSelectedCount();
        int memos = memoAdapter.getMemoCount();

        // Deselecting the last row ends selection mode.
        if (count > 0) {
            s_title.setText(String.valueOf(count));
        } else {
            unSelection();
        }

        // Selected all item layouts
        s_all.setSelected(memos == count);
    }

    /**
     * 아이템이 롱클릭(toggle)되었을경우 선택 상태 초기화를 담당하는 매서드입니다.
     */
    private void setSelection() {
        // Cross-fades between the selection toolbar and the floating button over 400 ms;
        // unSelectionToolbar passes the two views in the opposite order.
        Utils.crossFadeAnimation(s_toolbar, floating, 400);
        memoAdapter.selectedItemChanged();
    }

    private void unSelection() {
        unSelectionToolbar();
        memoAdapter.unSelectedItemChanged();
    }

    /**
     * 선택된 아이템의 내용을 변경한경우
     */
    private void SyncBgColorItemChanged() {
        // Each of these three methods updates the adapter for the edited rows and then calls
        // saveTime_launchBackupMemo.
        memoAdapter.selectedBgColorChanged();
        saveTime_launchBackupMemo();
    }

    private void SyncFolderItemChanged() {
        memoAdapter.selectedFolderChanged();
        saveTime_launchBackupMemo();
    }

    private void SyncDeleteItemChanged() {
        // memoArray is queried again before the adapter's selectedItemRemoved runs, and the empty
        // view is checked afterwards.
        memoListArray();
        memoAdapter.selectedItemRemoved();
        emptyMemoList();

        saveTime_launchBackupMemo();
    }

    /**
     * CAB 상태 종료
     */
    private void unSelectionToolbar() {
        Utils.crossFadeAnimation(floating, s_toolbar, 400);
    }

    private void setSelectedNavItemView(View view) {
        // Ignores views that are not text and a repeated tap on the item already highlighted;
        // otherwise it removes the highlight from the previous item.
        if (!(view instanceof TextView) || prevNavView == view) return;
        if (prevNavView != null) {
            setSelectedNavTextDrawable(prevNavView, false);
        }
        setSelectedNavTextDrawable((TextView) view, true);
    }

    private void setSelectedNavTextDrawable(TextView view, boolean selected) {
        view.setCompoundDrawablesWithIntrinsicBounds(selected ?
                R.drawable.ic_iv_oval_p : R.drawable.ic_iv_oval_b, 0, 0, 0);
        view.setSelected(selected);
        // Records the view as prevNavView, so callers need not track it themselves.
        prevNavView = view;
    }

    /**
     * CAB Item Click Listener
     */
    public void selectedItemClick(View view) {
        if (!clickInterval()) return;

        switch (view.getId()) {
            case R.id.selection_close:
                unSelection();
                break;

            case R.id.selection_01:
                // Toggles between selecting every memo and selecting none, depending on whether
                // all are already selected.
                int count = memoAdapter.getSelectedCount();
                if (memoAdapter.getMemoCount() == count) {
                    view.setSelected(false);
                    memoAdapter.initSelection();
                    s_title.setText(String.valueOf(0));
                } else {
                    view.setSelected(true);
                    memoAdapter.allSelection(true);
                    s_title.setText(String.valueOf(memoAdapter.getSelectedCount()));
                }
                break;

            case R.id.selection_02:
                if (memoAdapter.getSelectedCount() > 0) {
                    sDialog = new SFolderDialog(this, dismissSClickListener,
                            SelectedFolderClickListener);
                    // Closing the move dialog in any way ends selection mode.
                    sDialog.setOnDismissListener(dialogInterface -> unSelection());
                    sDialog.show();
                } else {
                    showToast(this, getString(R.string.memo_110));
                }
                break;

            case R.id.selection_03:
                int deleteMemo = memoAdapter.getSelectedCount();
                if (deleteMemo > 0) {
                    // check note delete
                    if (pref.getBoolean("note_delete", false)) {
                        // With note_delete on, SelectedDeleteClickListener deletes permanently;
                        // otherwise memos go to the trash, and the dialog shows the selected
                        // count.
                        mCustomDialog = new CustomDialog(this, getString(R.string.memo_021),
                                getString(R.string.memo_029), getString(R.string.dialog_05),
                                getString(R.string.dialog_01), SelectedDeleteClickListener, dismissClickListener);
                    } else {
                        mCustomDialog = new CustomDialog(this, getString(R.string.memo_018),
                                String.format(Locale.US, getString(R.string.memo_079), deleteMemo),
                                getString(R.string.memo_025), getString(R.string.dialog_01),
                                SelectedDeleteClickListener, dismissClickListener);
                    }
                    // Selection mode ends when the dialog closes, whether the delete was confirmed
                    // or cancelled.
                    mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
                    mCustomDialog.show();
                } else {
                    showToast(this, getString(R.string.memo_110));
                }
                break;

            case R.id.selection_04:
                int bgColorMemo = memoAdapter.getSelectedCount();
                if (bgColorMemo > 0) {
                    ColorPickerDialog dialog = new ColorPickerDialog(this, "", "", 0);
                    dialog.setOnDismissListener(dialogInterface -> {
                        if (dialog.isOK()) {
                            String color = dialog.sBgColor();
                            String pattern = dialog.sPattern();

                            // The selected memos are collected before any update, walking the
                            // selected keys from the last one down; a key the adapter cannot
                            // resolve to a memo is skipped.
                            ArrayList<Memo> memoArray = new ArrayList<>();
                            SparseBooleanArray checked = memoAdapter.getSelectedIds();
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    Memo memo = memoAdapter.getItem(checked.keyAt(i));
                                    if (memo != null) {
                                        memoArray.add(memo);
                                    }
                                }
                            }

                            for (Memo memoData : memoArray) {
                                String[] bgColorSet = memoData.getBgColor().split("\u2015");
                                String result = (TextUtils.isEmpty(color) ? bgColorSet[0] : color) + "\u2015"
                                        + (TextUtils.isEmpty(pattern) ? bgColorSet[1] : pattern);
                                memoData.setBgColor(result);
                                db.updateMemo(memoData);
                            }
                            SyncBgColorItemChanged();

                            showToast(this, String.format(Locale.US, getString(R.string.memo_109), bgColorMemo));
                        }
                        // Runs on every dismissal, whether or not the color was confirmed.
                        unSelection();
                    });
                    dialog.show();
                } else {
                    showToast(this, getString(R.string.memo_110));
                }
                break;
        }
    }

    /**
     * SFolder Dialog button onClick Listener
     */
    private final View.OnClickListener dismissSClickListener = v -> sDialog.dismiss();

    private final View.OnClickListener SelectedFolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int sFolderPos = sDialog.getSFolderPosition();
            // Position -1 means no folder was chosen; the toast leaves the dialog open.
            if (sFolderPos == -1) {
                showToast(DecoDiaryActivity.this, getString(R.string.memo_077));
                return;
            }

            ArrayList<Memo> memoArray = new ArrayList<>();
            // The count is read before sDialog.dismiss, whose dismiss listener ends selection
            // mode.
            int count = memoAdapter.getSelectedCount();
            SparseBooleanArray checked = memoAdapter.getSelectedIds();
            for (int i = checked.size() - 1; i >= 0; i--) {
                if (checked.valueAt(i)) {
                    Memo memo = memoAdapter.getItem(checked.keyAt(i));
                    if (memo != null) {
                        memoArray.add(memo);
                    }
                }
            }

            for (Memo memo : memoArray) {
                db.updateMemoFolder(memo.getId(), sDialog.getSFolderId());
            }
            SyncFolderItemChanged();

            sDialog.dismiss();

            // 메시지
            showToast(DecoDiaryActivity.this,
                    String.format(Locale.US, getString(R.string.memo_078), count));
        }
    };
    /** SFolder Dialog button onClick Listener */

    /**
     * CallBack button onClick Listener
     */
    private final View.OnClickListener dismissClickListener = v -> {
        mCustomDialog.dismiss();
    };
    private final View.OnClickListener SelectedDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // note_delete chooses between permanent deletion, which also removes the memo's files
            // through deleteMemoFiles, and moving the memo to the trash by setting trashed to 1.
            boolean isDelete = pref.getBoolean("note_delete", false);
            ArrayList<Memo> memoArray = new ArrayList<>();

            // As in the move listener, the count is taken before mCustomDialog.dismiss triggers
            // unSelection.
            int count = memoAdapter.getSelectedCount();
            SparseBooleanArray checked = memoAdapter.getSelectedIds();
            for (int i = checked.size() - 1; i >= 0; i--) {
                if (checked.valueAt(i)) {
                    Memo memo = memoAdapter.getItem(checked.keyAt(i));
                    if (memo != null) {
                        memoArray.add(memo);
                    }
                }
            }

            for (Memo memo : memoArray) {
                if (isDelete) {
                    deleteMemoFiles(memo);
                    db.deleteMemo(memo);
                } else {
                    memo.setTrashed(1);
                    db.updateMemo(memo);
                }
            }
            SyncDeleteItemChanged();

            mCustomDialog.dismiss();
            if (isDelete) {
                showToast(DecoDiaryActivity.this, String.format(Locale.US, getString(R.string.todo_046), count));
            } else {
                showToast(DecoDiaryActivity.this, String.format(Locale.US, getString(R.string.memo_080), count));
            }
        }
    };

    private void initCover() {
        // Cover row 1 holds the avatar file name relative to DIRECTORY_PHOTO. A file missing
        // locally is fetched from Drive and shown on success, with a transparent placeholder on
        // failure; isValidActivity covers the case where the activity ended during the download.
        // With no row yet, an empty one is created. initAccount runs in every case.
        Cover cover = db.getCover(1L);
        if (cover != null) {
            String coverAvatar = cover.getAvatar();
            if (!TextUtils.isEmpty(coverAvatar)) {
                String path = DIRECTORY_PHOTO + coverAvatar;
                if (new File(path).exists()) {
                    setAvatarPhoto(path);
                } else {
                    new GoogleDriveUtils.GDriveDownload(this, coverAvatar) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result && Utils.isValidActivity(con)) {
                                setAvatarPhoto(path);
                            } else {
                                nav_avatar.setImageResource(R.drawable.oval_transparent);
                            }
                        }
                    }.execute();
                }
            }
        } else {
            cover = new Cover();
            cover.setId(1);
            cover.setAvatar("");
            db.CreateCover(cover);
        }
        initAccount();
    }

    private void setAvatarPhoto(String path) {
        // Glide refuses to start a load for a destroyed activity, so the check is needed. Memory
        // and disk caches are both skipped, so the image is always read from the file at path.
        if (!isFinishing() && !isDestroyed()) {
            Glide.with(this)
                    .asBitmap()
                    .load(path)
                    .apply(new RequestOptions()
                            .error(R.drawable.oval_transparent)
                            .centerCrop())
                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(nav_avatar);
        }
    }

    /**
     * Runs only when a new image was picked in this cover view session. The new image is copied
     * under a getTime() + ".jpg" name; only when that succeeds is the old avatar file deleted and
     * the cover row updated before a photo backup is scheduled.
     */
    public void saveAvatar() {
        if (TextUtils.isEmpty(newAvatarPath)) {
            return;
        }
        Cover cover = db.getCover(1L);
        if (cover != null) {
            File photo_path = new File(DIRECTORY_PHOTO);
            if (!photo_path.exists()) {
                photo_path.mkdirs();
            }

            File src = new File(newAvatarPath);
            String fileName = getTime() + ".jpg";
            File dst = new File(photo_path, fileName);
            try {
                dst.createNewFile();
                PathUtils.CopyFile(src, dst);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            String oldAvatar = cover.getAvatar();
            if (!TextUtils.isEmpty(oldAvatar)) {
                PathUtils.DeleteFile(DIRECTORY_PHOTO + oldAvatar);
            }
            cover.setAvatar(fileName);
            db.updateCover(cover);
            saveTime_launchBackupPhoto();
        }
    }

    private void toggleCoverView() {
        // Entering cover view discards any earlier unsaved pick; leaving it calls saveAvatar,
        // which returns at once if nothing was picked.
        isCoverView = !isCoverView;
        setTimelineHeight();

        findViewById(R.id.nav_cover_view).setVisibility(isCoverView ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_item_view).setVisibility(isCoverView ? View.GONE : View.VISIBLE);
        findViewById(R.id.nav_back).setVisibility(isCoverView ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_add).setVisibility(isCoverView ? View.GONE : View.VISIBLE);
        findViewById(R.id.nav_search).setVisibility(isCoverView ? View.GONE : View.VISIBLE);

        if (!isCoverView) {
            saveAvatar();
        } else {
            newAvatarPath = "";
        }
    }

    private void ViewVisibility(View showView) {
        // previousView records the page shown, and pageAnimation fades it out on the next switch.
        // The banner handling is skipped for premium users.
        View[] views = {timelineView, categoryView};
        for (int i = 0; i < views.length; i++) {
            if (showView == views[i]) {
                views[i].setVisibility(View.VISIBLE);
                previousView = showView;
            } else {
                views[i].setVisibility(View.GONE);
            }
        }

        if (!isPremium()) {
            adViewVisibility(showView);
        }
    }

    private void adViewVisibility(View showView) {
        // On the timeline, the banner slides in with the floating button if an ad has already
        // loaded; otherwise a load starts. On any other page a visible, loaded banner slides out.
        if (showView == timelineView) {
            if (isLoadAd) {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_from_bottom));
                floating.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_from_bottom));
            } else {
                loadAdView();
            }
        } else if (mAdView.getVisibility() == View.VISIBLE && isLoadAd) {
            mAdView.setVisibility(View.GONE);
            mAdView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top));
            floating.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top));
        }
    }

    private void favoriteIconVisibility(boolean visible) {
        if (visible) {
            favorite_icon.setVisibility(View.VISIBLE);
            favorite_icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_on));
        } else {
            favorite_icon.setVisibility(View.GONE);
            favorite_icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_zoom_out));
        }
    }

    private void pageAnimation(View viewShow) {
        // Called before the new page is made visible, so previousView is still the page being
        // left.
        viewShow.startAnimation(AnimationUtils.loadAnimation(this, R.anim.n_fade_in));
        previousView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.n_fade_out));
    }

    private void nfadeInAnimation(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.n_fade_in));
        view.setVisibility(View.VISIBLE);
    }

    private void nfadeOutAnimation(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.n_fade_out));
        view.setVisibility(View.GONE);
    }

    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(context, R.anim.anim_layout_fall_down);

        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    private SpringyAnimator buttonSpringyAnimator() {
        return new SpringyAnimator(SpringAnimationType.SCALEXY, 100.0, 6.0, 0.5f, 1f);
    }

    private void initTimeline() {
        // currentView is set before setToolbarActionItem, which chooses the toolbar from it.
        currentView = 0;
        ViewVisibility(timelineView);
        setToolbarActionItem();
    }

    private void initCategory() {
        // Same order as initTimeline, for page 1.
        currentView = 1;
        ViewVisibility(categoryView);
        setToolbarActionItem();
    }

    /**
     * Update version, Show dialog
     */
    public void showUpdate() {
        int currentVersion;
        try {
            // A stored version of 0 means a first install, so the version is recorded without a
            // dialog. Otherwise the dialog shows once per upgrade: stored 41 and current 42 shows
            // it and stores 42.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int version = pref.getInt("version", 0);
            if (version < currentVersion) {
                if (version > 0) {
                    new UpdateDialog(this).show();
                }
                savePrefs("version", currentVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            showToast(this, getString(R.string.file_22));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // lockState is cleared after every result, so the onResume that follows a return from a
        // child screen skips the login screen.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK && data != null) {
                    // Missing extras default to refreshing. The isSync flags are kept in the sync
                    // fields inherited from SyncActivity.
                    boolean isUpdateView = data.getBooleanExtra("isUpdateView", true);
                    boolean isUpdateFolder = data.getBooleanExtra("isUpdateFolder", true);
                    syncPhoto = data.getBooleanExtra("isSyncPhoto", false);
                    syncAudio = data.getBooleanExtra("isSyncAudio", false);
                    syncVideo = data.getBooleanExtra("isSyncVideo", false);
                    syncFont = data.getBooleanExtra("isSyncFont", false);
                    if (isUpdateView) {
                        if (currentView == 0 || currentView == 1) {
                            UpdateMemoList();
                            UpdateFolderList();
                        }
                    } else if (isUpdateFolder) {
                        UpdateFolderList();
                    }
                    // A backup is started only when the editor reported a change to memos or
                    // folders.
                    if (isUpdateView || isUpdateFolder) {
                        saveTime_launchBackupMemo();
                    }
                }
                break;
            case 101:
                if (resultCode == RESULT_OK && data != null) {
                    UpdateFolderList();
                    SyncUpdateViews();
                }
                break;
            case 103:
            case 104:
            case 105:
            case 106:
            case 109:
            case 113:
                // These child screens share one handling: both lists are reloaded and a backup
                // started when the timeline or folder page is showing.
                if (resultCode == RESULT_OK && data != null) {
                    if (currentView == 0 || currentView == 1) {
                        SyncUpdateViews();
                    }
                }
                break;
            case 107:
                if (resultCode == RESULT_OK && data != null) {
                    // From the trash screen, a result without a view change still starts a backup.
                    boolean isUpdateViews = data.getBooleanExtra("isUpdateView", true);
                    if (isUpdateViews) {
                        SyncUpdateViews();
                    } else {
                        saveTime_launchBackupMemo();
                    }
                }
                break;
            case 108:
                if (resultCode == RESULT_OK && data != null) {
                    boolean isPurchases = data.getBooleanExtra("isPurchases", false);
                    boolean isImportData = data.getBooleanExtra("isImportData", false);
                    boolean isUpdateFontSize = data.getBooleanExtra("isUpdateFontSize", false);
                    boolean isUpdateUrlStyle = data.getBooleanExtra("isUpdateUrlStyle", false);
                    boolean isUpdateTimestamp24 = data.getBooleanExtra("isUpdateTimestamp24", false);
                    boolean isUpdateDateFormat = data.getBooleanExtra("isUpdateDateFormat", false);
                    boolean isUpdateHoliday = data.getBooleanExtra("isUpdateHoliday", false);
                    boolean isUpdateCountry = data.getBooleanExtra("isUpdateCountry", false);
                    boolean isUpdateDarkPhoto = data.getBooleanExtra("isUpdateDarkPhoto", false);

                    // Only one of the refresh branches below runs, in this priority: data import,
                    // holiday or date format, font size or URL style, 24-hour timestamp, dark
                    // photo.
                    if (isPurchases) {
                        navVisibleItem();
                    }
                    if (isUpdateHoliday || isUpdateCountry) {
                        initHolidays();
                    }
                    if (isUpdateDateFormat) {
                        // 4 is the fallback format when date_format was never saved.
                        Utils.dateFormat = pref.getInt("date_format", 4);
                    }
                    if (isUpdateDarkPhoto) {
                        setDarkPhoto(this); // before any of the refreshes below
                    }
                    if (isImportData) {
                        UpdateMemoList();
                        UpdateFolderList();
                        saveTime();
                    } else if (isUpdateHoliday || isUpdateCountry || isUpdateDateFormat) {
                        UpdateMemoList();
                    } else if (isUpdateFontSize || isUpdateUrlStyle) {
                        memoAdapter.notifyDataSetChanged();
                    } else if (isUpdateTimestamp24 && listTimestamp) {
                        memoAdapter.setTimestamp24();
                    } else if (isUpdateDarkPhoto) {
                        setDarkPhoto(this);
                        memoAdapter.darkPhotoChanged();
                    }
                }
                break;

            // Cover View
            case 3002:
                if (resultCode == RESULT_OK && data != null) {
                    // The first selected image becomes a pending avatar: it is previewed and the
                    // back button turns into a save button, but it is written only when cover view
                    // closes.
                    ArrayList<Uri> uris = data.getParcelableArrayListExtra("extra.SELECTION");
                    if (!uris.isEmpty()) {
                        newAvatarPath = PathUtils.getPath(this, uris.get(0));
                        if (!TextUtils.isEmpty(newAvatarPath)) {
                            setAvatarPhoto(newAvatarPath);
                            ((ImageView) findViewById(R.id.nav_back)).setImageResource(R.drawable.ic_nav_save);
                        }
                    }
                }
                break;
            case 9001:
                if (resultCode == RESULT_OK) {
                    syncDiaryGDrive(1);
                }
                break;
            case 21:
                if (resultCode == RESULT_OK && data != null) {
                    // Choosing the same account again changes nothing. A different account drops
                    // mService if an account was already set, clears SYNC_NAME and
                    // GoogleDriveUtils.mService, then saves and shows the new name.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        if (mAccountName != null && mAccountName.equals(accountName)) {
                            break;
                        }
                        if (mAccountName != null) {
                            mService = null;
                        }
                        mAccountName = accountName;
                        savePrefs("ACCOUNT_NAME", mAccountName);
                        savePrefs("SYNC_NAME", "");
                        GoogleDriveUtils.mService = null;
                        sync_account.setText(mAccountName);
                    }
                }
                break;
            case 22:
                // For codes 22, 23 and 24, an OK result resumes syncDiaryGDrive or the backup, and
                // any other result clears mService so the next attempt does not reuse it.
                if (resultCode == RESULT_OK) {
                    syncDiaryGDrive(1);
                } else {
                    mService = null;
                }
                break;
            case 23:
                if (resultCode == RESULT_OK) {
                    launchBackupDiaryToGDrive();
                } else {
                    mService = null;
                }
                break;
            case 24:
                if (resultCode == RESULT_OK) {
                    syncDiaryGDrive(4);
                } else {
                    mService = null;
                }
                break;
        }
        lockState = false;
    }

    private void savedFields() {
        // 기본 설정 화면 저장
        if (currentView == -1) {
            currentView = pref.getInt("default_view", 0);
            if (currentView == 2) { // 일정
                // Non-premium users with a calendar start view land on the timeline.
                currentView = 0;
                // premium: the calendar opens as the start screen; its back starts this screen again
                if (isPremium()) {
                    startActivity(new Intent(this, CalendarActivity.class).putExtra("start_calendar", true));
                    finish();
                }
            }
        }
        // Initialize Timeline View
        if (currentView == 1) {
            initCategory();
            // The start page's nav item is highlighted so that setSelectedNavItemView can later
            // clear it.
            TextView navCategory = findViewById(R.id.nav_category);
            setSelectedNavTextDrawable(navCategory, true);
        } else {
            initTimeline();
            TextView navTimeline = findViewById(R.id.nav_timeline);
            setSelectedNavTextDrawable(navTimeline, true);
        }

        // restore background temporary snapshot
        SharedPreferences preferences = getSharedPreferences("savedState", MODE_PRIVATE);
        // The mode saved in the savedState preferences reopens the editor; 10 is only a fallback,
        // since contains has already confirmed the key.
        if (preferences.contains("mode")) {
            NewMemoIntent(preferences.getInt("mode", 10));
        }
    }

    public void saveDatabase() {
        // Exports and prunes only when isSave is set, then clears it so that a second exit does
        // not export again.
        if (isSave) {
            exportDatabase();
            deleteOldestFile();
            isSave = false;
        }
    }

    public void removeCacheDir() {
        // Empties the download and temp folders on exit; any failure is ignored so that exiting
        // continues.
        try {
            File downloadDir = new File(DIRECTORY_DOWNLOAD);
            PathUtils.cleanDirectory(downloadDir);

            File tempDir = new File(DIRECTORY_TEMP);
            PathUtils.cleanDirectory(tempDir);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With the lock switch on, the login screen shows when lockState is set, which onPause
        // does and onActivityResult undoes. LOGIN_CHECK_ONE skips the lock after the first login
        // of this instance, tracked by isStart. A stored password whose length differs from
        // PASSWORD_LENGTH never opens the login screen.
        boolean rSwitch = pref.getBoolean("LOGIN_CHECKBOX", false);
        boolean rOne = pref.getBoolean("LOGIN_CHECK_ONE", false);
        String password = pref.getString("RESULT_PASSWORD", "");

        if (rSwitch && !(rOne && isStart)) {
            if (lockState) {
                if (password.length() == PASSWORD_LENGTH) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("password", password);
                    intent.putExtra("btn_mode", 2);
                    startActivity(intent);
                    // The first login opens without the slide transition and sets isStart; later
                    // ones slide up.
                    if (isStart) overridePendingTransition(R.anim.slide_up_pager, R.anim.hold);
                    else isStart = true;
                }
            } else {
                // Without lockState, this resume only sets it again for the next return.
                lockState = true;
            }
        }

        // SHARED_MEMO
        boolean sharedMemo = pref.getBoolean("SHARED_MEMO", false);
        // A pending SHARED_MEMO flag reloads both lists once and is then cleared.
        if (sharedMemo) {
            SyncUpdateViews();
            savePrefs("SHARED_MEMO", false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lockState = true;
    }

    /**
     * Set after this instance's first login screen; drives the transition choice and
     * LOGIN_CHECK_ONE in onResume.
     */
    private boolean isStart = false;

    private void backPressedCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);
    }

    private void backAction() {
        // Back closes the topmost thing first: snackbar, left drawer, options drawer, memo
        // selection, folder edit mode; only after all of these does it exit through onBackAction.
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
        } else if (isOpenDrawer()) {
            activityMain.closeDrawer(GravityCompat.START);
        } else if (isOpenMenuDrawer()) {
            activityMain.closeDrawer(GravityCompat.END);
        } else if (currentView == 0 && memoAdapter.isSelection()) {
            unSelection();
        } else if (currentView == 1 && folderAdapter.isEditMode()) {
            folderAdapter.toggleEditMode();
        } else {
            onBackAction();
        }
    }

    /**
     * Exit Dialog
     */
    private void showEndAdDialog() {
        new PopDialog(this).show();
    }

    private boolean krCountry() {
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                getResources().getConfiguration().getLocales().get(0) :
                getResources().getConfiguration().locale;
        return locale.getCountry().equals("KR");
    }

    private void onBackAction() {
        // Premium users exit with a double back press; other users get the PopDialog.
        if (isPremium()) {
            nfinish();
        } else {
            showEndAdDialog();
        }
    }

    public void finishActivity() {
        saveDatabase();
        removeCacheDir();
        finishAffinity();
        // currentView is reset to -1, so the next launch reads default_view again.
        currentView = -1;
    }

    public void nfinish() {
        // A second press within 2000 ms exits: a press at t followed by one at t+1500 exits, while
        // t+2500 shows the toast again and starts a new window.
        if (System.currentTimeMillis() - pressTime < 2000) {
            finishActivity();
            return;
        }
        showToast(this, getString(R.string.diary_30));
        pressTime = System.currentTimeMillis();
    }

    private void initAds() {
        nativeAds.clear();
        // Billing history is checked only while that preference key is absent; the Mobile Ads SDK
        // is started only for non-premium users.
        if (!pref.contains("remove_ads_2020_06")) {
            new PurchaseHistory(this).initBillingClient();
        }
        if (!isPremium()) {
            MobileAds.initialize(this, initializationStatus -> {
            });
        }
    }

    private void loadAdView() {
        // The banner is made visible before it loads. isLoadAd becomes true only in onAdLoaded, so
        // if this load fails, adViewVisibility starts another on a later return to the timeline.
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                isLoadAd = true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                isLoadAd = false;
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Repeats the gallery or account picker once the permission requested with 9105 or 9108 is
        // granted; a denial does nothing.
        switch (requestCode) {
            case 9105:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery(this, 1);
                }
                break;
            case 9108:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGooglePicker(this);
                }
                break;
        }
    }

}
