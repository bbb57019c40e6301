/*
 * Holds the editor state of the memo shown (date, time, folder and font) and switches between read
 * mode and edit mode by changing the images, words and actions of the seven toolbar buttons. In
 * list mode the pager builds one read-only RichTextEditor per memo, and FindEditor points editor
 * and the memo fields at the current page. A new memo uses a single editor, built by NewMemo
 * before the pager adapter is set. Saving runs SaveMemoAction, then CreateMemoAction or
 * UpdateMemoAction, then savedAction, which records the file types to sync and returns to read
 * mode. While a new memo is edited, a handler writes a draft to the savedState prefs, and finish
 * hands the change and sync flags to the caller.
 */
package com.priviria.diary;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.CustomDialog;
import com.priviria.dialog.LinkDialog;
import com.priviria.dialog.RecorderDialog;
import com.priviria.dialog.TimeViewDialog;
import com.priviria.dialog.TodoViewDialog;
import com.priviria.folder.FolderAddActivity;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.lib.CircularLoadingView;
import com.priviria.lib.are.styles.toolbar.ARE_Toolbar;
import com.priviria.lib.bitmap.BitmapResizerFactory;
import com.priviria.lib.bitmap.BitmapUtils;
import com.priviria.lib.jzvd.JZVideoPlayer;
import com.priviria.lib.richeditor.RichTextEditor;
import com.priviria.photo.PhotoFullScreenActivity;
import com.priviria.puzzle.PuzzleActivity;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.PermissionUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Memo editor. memo_mode 0 writes a new memo (memo_folder, memo_date), 1 shows
 * Utils.mMemoArray in a pager starting at "position", 10 reopens the draft kept in the
 * "savedState" prefs. A memo opens in read mode; a double tap or the edit action switches to edit
 * mode, and saving goes back to read mode.
 */
public class DecoAddActivity extends BaseActivity {

    /**
     * 0 is a new memo, 1 a list of memos, 10 a reopened draft; the pager adapter and FindEditor
     * both read it.
     */
    public int mode;
    int position;
    public boolean bodyBlock;
    /**
     * editMode is true between editMemoAction and viewMemoAction, and it decides what each toolbar
     * button does.
     */
    boolean isShareIntent, editMode;
    /**
     * Returned to the caller by finish, so it knows which lists and files to refresh.
     */
    boolean isUpdateView, isUpdateFolder, isUpdateFile;
    /**
     * Set with |= on each save, so a save with photos keeps isSyncPhoto true even if a later save
     * adds none.
     */
    boolean isSyncPhoto, isSyncAudio, isSyncVideo, isSyncFont;

    /**
     * Null for a memo not yet saved; CreateMemoAction sets it, and later saves then update instead
     * of creating.
     */
    Memo mMemo;
    /**
     * The editor of the page shown; in list mode FindEditor changes it along with the page.
     */
    RichTextEditor editor;
    DecoViewPager rPager;
    CircularLoadingView loading;
    /**
     * Uris from the gallery result, copied by SetPhotoView when it is constructed.
     */
    ArrayList<Uri> mSelection = new ArrayList<>();
    ImageButton action_01, action_02, action_03, action_04, action_05, action_06, action_07;
    DrawerLayout infoNavDrawer;
    View infoNav;
    CustomDialog mCustomDialog;

    private ARE_Toolbar areToolbar;
    private TextView dateView, folderView;
    private View fontView, collageView;
    private BottomPager bottomPager;
    private BottomUserFont bottomUserFont;

    private String input, mimeType;
    // memo date "yyyy-MM-dd" and time "HH:mm[:ss]"; an empty time is the moment of saving
    private String memoDate, memoTime;
    private int folderId;
    private String fontName = "Default";
    /**
     * Kept from startCropView until the crop result arrives, when the cropped file replaces the
     * image at cropIndex.
     */
    private int cropIndex;
    private String cropName;

    private static final int SAVED_INTERVAL = 10000;
    /**
     * Runs savedTimer on the main thread, where the editor may be touched.
     */
    private final Handler savedHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deco_add_activity);

        Intent intent = getIntent();
        // isShareIntent forces a new memo whatever memo_mode says.
        mode = isShareIntent ? 0 : intent.getIntExtra("memo_mode", 0);
        position = intent.getIntExtra("position", 0);
        input = intent.getStringExtra("input");
        mimeType = intent.getStringExtra("mimeType");

        findViews();
        initToolbar();

        if (mode == 1) {
            // Pages are built at the pager's first layout, after the subclasses' onCreate.
            rPager.setAdapter(new MemoPagerAdapter());
            // The listener is added after jumping to position, and the first memo's data is taken
            // directly below.
            rPager.setCurrentItem(position, false);
            rPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    FindEditor();
                }
            });
            setMemoData(Utils.mMemoArray.get(position));
            // No page has been built yet, so editor may still be null here; viewMemoAction checks
            // for that.
            viewMemoAction();
        } else {
            // NewMemo builds the editor first, because for a single memo the adapter hands out
            // that same editor as its only page.
            NewMemo();
            rPager.setAdapter(new MemoPagerAdapter());
        }
        backPressedCallback();
    }

    private void findViews() {
        rPager = findViewById(R.id.deco_pager);
        areToolbar = findViewById(R.id.deco_are_toolbar);
        loading = findViewById(R.id.deco_loading);
        infoNavDrawer = findViewById(R.id.info_drawer);
        infoNav = findViewById(R.id.info_nav);
        dateView = findViewById(R.id.deco_date);
        folderView = findViewById(R.id.deco_folder);
        fontView = findViewById(R.id.deco_font);
        collageView = findViewById(R.id.deco_collage);

        dateView.setOnClickListener(v -> showBottomPager(1));
        folderView.setOnClickListener(v -> showBottomPager(0));
        fontView.setOnClickListener(v -> {
            bottomUserFont = new BottomUserFont(this, fontName);
            // Closing the font sheet saves its settings.
            bottomUserFont.setOnDismissListener(dialog -> bottomUserFont.saveUserFontBgAttr());
            bottomUserFont.show();
        });
        collageView.setOnClickListener(v -> collageAction());
        // date and folder are picked only in edit mode
        dateView.setClickable(false);
        folderView.setClickable(false);
    }

    public void initToolbar() {
        action_01 = findViewById(R.id.toolbar_action_01);
        action_02 = findViewById(R.id.toolbar_action_02);
        action_03 = findViewById(R.id.toolbar_action_03);
        action_04 = findViewById(R.id.toolbar_action_04);
        action_05 = findViewById(R.id.toolbar_action_05);
        action_06 = findViewById(R.id.toolbar_action_06);
        action_07 = findViewById(R.id.toolbar_action_07);

        // read mode: back, info, edit, delete, favorite
        // edit mode: done, image, video, voice, time stamp, checklist, link
        action_01.setOnClickListener(v -> {
            // Done saves and stays on the screen in read mode; Back saves and closes.
            if (editMode) SaveMemoAction(false);
            else finish();
        });
        action_02.setOnClickListener(v -> {
            if (editMode) openGallery();
            else OpenDrawer();
        });
        action_03.setOnClickListener(v -> {
            if (editMode) openVideo();
            else EditMemo();
        });
        action_04.setOnClickListener(v -> {
            if (editMode) openRecorder();
            else menuDeleteMemo();
        });
        action_05.setOnClickListener(v -> {
            if (editMode) new TimeViewDialog(this).show();
            else favoriteAction();
        });
        // These two buttons are shown only in edit mode, so no mode check is needed.
        action_06.setOnClickListener(v -> new TodoViewDialog(this).show());
        action_07.setOnClickListener(v -> {
            LinkDialog linkDialog = new LinkDialog(this);
            linkDialog.setOnDismissListener(dialog -> {
                // A link is inserted only after OK.
                if (linkDialog.isOK()) editor.insertLink(linkDialog.getName(), linkDialog.getUrl());
            });
            linkDialog.show();
        });
    }

    /**
     * Takes date, time, folder and font of the memo shown.
     */
    private void setMemoData(Memo memo) {
        mMemo = memo;
        // edited is "yyyy-MM-dd HH:mm:ss" or only a date; without a time part memoTime stays
        // empty, and the time of saving is used.
        String[] edited = memo.getEdited().split("\\s+");
        memoDate = edited[0];
        memoTime = edited.length > 1 ? edited[1] : "";
        Folder folder = Utils.db.getMemoFolder(memo.getId());
        // Folder 1 is used when the memo has no folder.
        folderId = folder != null ? folder.getId() : 1;
        fontName = TextUtils.isEmpty(memo.getFont()) ? "Default" : memo.getFont();
        // Read mode shows the favorite star on action_05.
        action_05.setSelected(memo.getFavorite() == 1);
        setDateFolderText();
    }

    private void setDateFolderText() {
        // Only HH:mm is shown; for example, "21:05:30" shows "21:05". With no time yet, the
        // current time is shown.
        String time = memoTime.isEmpty() ? now("HH:mm") : memoTime.substring(0, 5);
        dateView.setText(memoDate + "  " + time);
        Folder folder = Utils.db.getFolder(folderId);
        // An unknown folder id shows an empty name.
        folderView.setText(folder != null ? folder.getName() : "");
    }

    public void NewMemo() {
        mMemo = null;
        Intent intent = getIntent();
        memoDate = intent.getStringExtra("memo_date");
        // No memo_date extra means today.
        if (TextUtils.isEmpty(memoDate)) memoDate = now("yyyy-MM-dd");
        memoTime = "";
        // The folder comes from the memo_folder extra, then the note_folderId pref, then 1; an id
        // with no folder falls back to 1.
        folderId = intent.getIntExtra("memo_folder", Utils.pref.getInt("note_folderId", 1));
        if (Utils.db.getFolder(folderId) == null) folderId = 1;

        // The editor starts with the kept user font (keepUserFont / userFont) if its file exists.
        fontName = Utils.pref.getBoolean("keepUserFont", false) ? Utils.pref.getString("userFont", "Default") : "Default";
        // A kept font whose file has gone falls back to Default.
        if (!new File(PathUtils.DIRECTORY_FONT + fontName).exists()) fontName = "Default";

        editor = newEditor();
        if (mode == 10) {
            // reopen the draft of a new memo that was not saved
            SharedPreferences saved = getSharedPreferences("savedState", MODE_PRIVATE);
            // Each draft value falls back to what was just computed when its key is missing. The
            // draft font is not checked for a file, but getFontTypeface falls back to the default
            // typeface.
            editor.restoreDecoData(saved.getString("html", ""), false);
            memoDate = saved.getString("date", memoDate);
            memoTime = saved.getString("time", memoTime);
            folderId = saved.getInt("folder", folderId);
            fontName = saved.getString("font", fontName);
            editor.updateTypeface(getFontTypeface(fontName));
        }
        editor.setAREToolbar(areToolbar);
        setDateFolderText();
        // A new memo opens straight in edit mode, which also starts the draft timer because mMemo
        // is null.
        editMemoAction();
    }

    private RichTextEditor newEditor() {
        RichTextEditor page = new RichTextEditor(this);
        page.setActivity(this);
        return page;
    }

    /**
     * The editor of the page shown; in read mode of a list also the memo of that page.
     */
    void FindEditor() {
        // Only list mode has more than one page.
        if (mode != 1) return;
        int current = rPager.getCurrentItem();
        // Pages are tagged with their position in instantiateItem; if the current page is not
        // built yet, editor stays as it was.
        View page = rPager.findViewWithTag(current);
        if (page instanceof RichTextEditor) editor = (RichTextEditor) page;
        // In edit mode, paging is off, and the date, time and folder being edited must not be
        // overwritten from the list.
        if (!editMode) setMemoData(Utils.mMemoArray.get(current));
    }

    private class MemoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // A new or draft memo has a single page.
            return mode == 1 ? Utils.mMemoArray.size() : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Outside list mode, the page is the editor that NewMemo built.
            RichTextEditor page = editor;
            if (mode == 1) {
                Memo memo = Utils.mMemoArray.get(position);
                page = newEditor();
                page.restoreDecoData(memo.getHtml(), false);
                page.setAREToolbar(areToolbar);
                page.updateTypeface(getFontTypeface(memo.getFont()));
                page.viewMode();
                // The search text passed as input is highlighted; EditMemo clears it.
                if (!TextUtils.isEmpty(input)) page.findAllMatches(input);
                page.setTag(position);
                // The page being shown becomes editor as soon as it is built.
                if (position == rPager.getCurrentItem()) editor = page;
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            RichTextEditor page = (RichTextEditor) object;
            // A page leaving the pager releases its audio players.
            page.destroyAllAudios();
            container.removeView(page);
        }
    }

    public void EditMemo() {
        // Already editing, so there is nothing to do.
        if (editMode) return;
        // Edits the page shown, not the page built last.
        FindEditor();
        editor.clearMatches();
        editor.editMode();
        editor.setAREToolbar(areToolbar);
        editMemoAction();
    }

    private void editMemoAction() {
        editMode = true;
        // Paging is off while editing, so the page being edited cannot be swiped away.
        rPager.setPagingEnabled(false);
        areToolbar.setVisibility(View.VISIBLE);
        fontView.setVisibility(View.VISIBLE);
        collageView.setVisibility(View.VISIBLE);
        dateView.setClickable(true);
        folderView.setClickable(true);

        action_01.setImageResource(R.drawable.ic_deco_done);
        action_02.setImageResource(R.drawable.ic_deco_image);
        action_03.setImageResource(R.drawable.ic_deco_video);
        action_04.setImageResource(R.drawable.ic_deco_record);
        action_05.setImageResource(R.drawable.ic_deco_time);
        // Five words for action_01 to action_05; action_06 and action_07 have none.
        setToolbarWords(R.string.main_word_done, R.string.deco_011, R.string.editor_word_video,
                R.string.editor_word_record, R.string.deco_007);
        action_06.setImageResource(R.drawable.ic_deco_todo);
        action_07.setImageResource(R.drawable.ic_deco_link);
        // The time-stamp icon must not keep the star's selected look.
        action_05.setSelected(false);
        action_06.setVisibility(View.VISIBLE);
        action_07.setVisibility(View.VISIBLE);

        // a new memo keeps a draft in "savedState" until it is saved or dropped
        if (mMemo == null) savedHandler.postDelayed(savedTimer, SAVED_INTERVAL);
    }

    public void viewMemoAction() {
        rPager.setPagingEnabled(true);
        if (editor != null) editor.viewMode();
        areToolbar.setVisibility(View.GONE);
        fontView.setVisibility(View.GONE);
        collageView.setVisibility(View.GONE);
        dateView.setClickable(false);
        folderView.setClickable(false);

        action_01.setImageResource(R.drawable.ic_action_back_a);
        action_02.setImageResource(R.drawable.ic_action_info_a);
        action_03.setImageResource(R.drawable.ic_deco_edit);
        action_04.setImageResource(R.drawable.ic_action_delete_a);
        action_05.setImageResource(R.drawable.ic_deco_favorite);
        setToolbarWords(R.string.main_word_back, R.string.st_info, R.string.main_word_edit,
                R.string.dialog_05, R.string.editor_word_star);
        action_05.setSelected(mMemo != null && mMemo.getFavorite() == 1);
        action_06.setVisibility(View.GONE);
        action_07.setVisibility(View.GONE);

        editMode = false;
        // This also drops any kept draft, so saving a new memo or opening a list removes it.
        clearSavedTimer();
    }

    /** The words under the tool bar's buttons, from action_01 on, for the images just set. */
    protected void setToolbarWords(int... words) {
        // Takes at most five words, one per id here.
        int[] ids = {R.id.toolbar_word_01, R.id.toolbar_word_02, R.id.toolbar_word_03, R.id.toolbar_word_04,
                R.id.toolbar_word_05};
        for (int i = 0; i < words.length; i++) ((TextView) findViewById(ids[i])).setText(words[i]);
    }

    private final Runnable savedTimer = new Runnable() {
        @Override
        public void run() {
            // An empty editor writes nothing, but the timer keeps running.
            if (!editor.isEmptyData()) {
                // The keys html, date, time, folder and font are the ones NewMemo reads back in
                // mode 10.
                getSharedPreferences("savedState", MODE_PRIVATE).edit()
                        .putInt("mode", 10)
                        .putString("html", editor.buildEditData())
                        .putString("date", memoDate)
                        .putString("time", memoTime)
                        .putInt("folder", folderId)
                        .putString("font", fontName)
                        .apply();
            }
            // Reposts itself, so snapshots go on every SAVED_INTERVAL ms until clearSavedTimer or
            // onDestroy removes it.
            savedHandler.postDelayed(this, SAVED_INTERVAL);
        }
    };

    /**
     * Stops the draft snapshots and drops the draft.
     */
    void clearSavedTimer() {
        savedHandler.removeCallbacks(savedTimer);
        // Clears every key in savedState.
        getSharedPreferences("savedState", MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * An empty memo is not saved: a new one is dropped with the files put into it.
     */
    private void SaveMemoAction(boolean isFinish) {
        // For an empty memo, a new one deletes its inserted files and closes. A saved one closes
        // with deleteAddFiles only when isFinish; otherwise Done just shows the message and stays
        // in edit mode.
        if (editor.isEmptyData()) {
            Utils.showToast(this, getString(R.string.deco_add_01));
            if (mMemo == null) {
                editor.deleteInsertFiles();
                nFinish();
            } else if (isFinish) {
                editor.deleteAddFiles();
                nFinish();
            }
            return;
        }
        if (mMemo == null) CreateMemoAction();
        else UpdateMemoAction();
        // Closes only for Back; Done leaves the screen open in read mode.
        if (isFinish && !isFinishing()) nFinish();
    }

    protected void CreateMemoAction() {
        Memo memo = new Memo();
        memo.setHtml(buildHtml());
        // The note is the plain text the editor gives for item 0.
        memo.setNote(editor.itemNoteString(0));
        memo.setCreated(now("yyyy-MM-dd HH:mm:ss"));
        memo.setEdited(getEdited());
        // The background is the default colour and pattern joined by U+2015, the same separator
        // the time-stamp and checklist tags use.
        memo.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        memo.setFont(fontName);
        memo.setFavorite(0);
        memo.setTrashed(0);
        // The id from the database is kept, so later saves update this row.
        memo.setId((int) Utils.db.CreateMemo(memo, folderId));
        mMemo = memo;
        savedAction();
    }

    private void UpdateMemoAction() {
        String html = buildHtml();
        // When the memo was opened with a mimeType and its html changed, isUpdateFile is set for
        // the caller.
        if (!TextUtils.isEmpty(mimeType) && !html.equals(mMemo.getHtml())) isUpdateFile = true;
        mMemo.setHtml(html);
        mMemo.setNote(editor.itemNoteString(0));
        mMemo.setEdited(getEdited());
        mMemo.setFont(fontName);
        Utils.db.updateMemo(mMemo, folderId);
        savedAction();
    }

    /**
     * html of the memo: time stamps in time order when note_timestamp_auto is set. Videos picked
     * from outside are copied into the video folder under the names the editor gave them.
     */
    private String buildHtml() {
        String html = editor.buildEditData();
        if (Utils.pref.getBoolean("note_timestamp_auto", false)) html = editor.buildTimeViewData(html);
        if (!editor.emptySaveVideoPaths()) {
            PathUtils.createDirectory(PathUtils.DIRECTORY_VIDEO);
            // saveVideoPaths and saveVideoNames are parallel lists: path i is copied to name i.
            for (int i = 0; i < editor.saveVideoPaths.size(); i++) {
                File source = new File(editor.saveVideoPaths.get(i));
                File target = new File(PathUtils.DIRECTORY_VIDEO + editor.saveVideoNames.get(i));
                // An existing target is not copied again; a failed copy is printed, and the html
                // is still returned.
                if (source.exists() && !target.exists()) {
                    try {
                        PathUtils.CopyFile(source, target);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return html;
    }

    private void savedAction() {
        isUpdateView = true;
        isSyncPhoto |= !editor.saveImages.isEmpty();
        isSyncAudio |= !editor.saveAudios.isEmpty();
        isSyncVideo |= !editor.saveVideoNames.isEmpty();
        // Any font other than Default may need its file synced.
        isSyncFont |= !fontName.equals("Default");
        editor.deleteUnusedFiles();
        viewMemoAction();
    }

    private String getEdited() {
        // For example, a date and "09:15:00" give "yyyy-MM-dd 09:15:00"; with no time, the current
        // HH:mm:ss is used.
        return memoDate + " " + (memoTime.isEmpty() ? now("HH:mm:ss") : memoTime);
    }

    private static String now(String pattern) {
        // Locale.US keeps the digits Latin whatever the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private void favoriteAction() {
        // Toggles between 0 and 1 and saves at once, without Done.
        mMemo.setFavorite(mMemo.getFavorite() == 1 ? 0 : 1);
        Utils.db.updateMemo(mMemo);
        action_05.setSelected(mMemo.getFavorite() == 1);
        isUpdateView = true;
    }

    /**
     * Moves the memo to the trash, or deletes it with its files when note_delete is set.
     */
    private void menuDeleteMemo() {
        boolean isDelete = Utils.pref.getBoolean("note_delete", false);
        mCustomDialog = new CustomDialog(this,
                getString(isDelete ? R.string.memo_021 : R.string.memo_018),
                getString(isDelete ? R.string.memo_022 : R.string.deco_add_05),
                getString(R.string.dialog_01),
                getString(isDelete ? R.string.dialog_05 : R.string.memo_025),
                v -> mCustomDialog.dismiss(),
                v -> {
                    // note_delete chooses between deleting the files and the row, or only setting
                    // trashed to 1.
                    if (isDelete) {
                        Utils.deleteMemoFiles(mMemo);
                        Utils.db.deleteMemo(mMemo);
                    } else {
                        mMemo.setTrashed(1);
                        Utils.db.updateMemo(mMemo);
                    }
                    mCustomDialog.dismiss();
                    Utils.showToast(this, getString(isDelete ? R.string.file_05 : R.string.deco_add_07));
                    isUpdateView = true;
                    isUpdateFile = !TextUtils.isEmpty(mimeType);
                    // finish returns the flags just set; nFinish differs only by adding the fade.
                    finish();
                });
        mCustomDialog.show();
    }

    void OpenDrawer() {
        // Finds the current page first, so the counts belong to the page shown; a new memo shows
        // an empty created time.
        FindEditor();
        ((TextView) findViewById(R.id.info_date)).setText(dateView.getText());
        ((TextView) findViewById(R.id.info_folder)).setText(folderView.getText());
        ((TextView) findViewById(R.id.info_created)).setText(mMemo != null ? mMemo.getCreated() : "");
        ((TextView) findViewById(R.id.info_text)).setText(String.valueOf(editor.itemNoteString(0).length()));
        ((TextView) findViewById(R.id.info_photo)).setText(String.valueOf(editor.itemPhotoArray().size()));
        ((TextView) findViewById(R.id.info_video)).setText(String.valueOf(editor.itemVideoCount()));
        ((TextView) findViewById(R.id.info_audio)).setText(String.valueOf(editor.itemAudioCount()));
        infoNavDrawer.openDrawer(infoNav);
    }

    boolean isOpenDrawer() {
        return infoNavDrawer.isDrawerOpen(infoNav);
    }

    private void showBottomPager(int page) {
        // The sheet gets HH:mm, or an empty time for a memo that has none.
        String time = memoTime.isEmpty() ? "" : memoTime.substring(0, 5);
        bottomPager = new BottomPager(this, page, folderId, memoDate, time);
        bottomPager.show();
    }

    public void SetDialogDateData(String date, String time) {
        memoDate = date;
        // The time is kept as given, and getEdited later writes it as is.
        memoTime = time;
        setDateFolderText();
    }

    public void SetDialogFolderData(int folderId) {
        this.folderId = folderId;
        setDateFolderText();
    }

    public void PagerAddFolder() {
        Intent intent = new Intent(this, FolderAddActivity.class);
        intent.putExtra("folder_mode", 0);
        // The result, request 101, refreshes the folder list.
        Utils.callActivityForResult(this, intent, 101);
    }

    public void selectSafFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Several files may be picked; the result, request 3004, goes to addFonts.
        Utils.callActivityForResult(this, intent, 3004);
    }

    public void setDialogTypeface(String fontName) {
        this.fontName = fontName;
        editor.updateTypeface(getFontTypeface(fontName));
    }

    private Typeface getFontTypeface(String name) {
        File file = new File(PathUtils.DIRECTORY_FONT + name);
        // The default typeface is used for an empty name, Default, a missing file, or a file
        // Typeface cannot read.
        if (!TextUtils.isEmpty(name) && !name.equals("Default") && file.exists()) {
            try {
                return Typeface.createFromFile(file);
            } catch (Exception ignored) {
            }
        }
        return Typeface.DEFAULT;
    }

    public void setDialogTimeView(String time, String hexColor, int mode) {
        // mode 0 inserts a new time stamp; otherwise the one being edited is updated.
        if (mode == 0) editor.insertTimeView(time, hexColor);
        else editor.updateTimeView(time, hexColor);
    }

    public void removeTimeView() {
        editor.removeTimeView();
    }

    public void setDialogTodoView(String title, String hexColor, int mode) {
        if (mode == 0) editor.insertChecklist(title, hexColor);
        else editor.updateTodoHeader(title, hexColor);
    }

    public void removeChecklist() {
        editor.removeChecklist();
    }

    public void InsertAudio(String audioName) {
        editor.insertAudio(audioName);
    }

    public void timeViewClick(String tag) {
        // A tag holds the time and its colour separated by U+2015; a tag without a colour gets
        // #E47DF9.
        String[] time = tag.split("\u2015");
        new TimeViewDialog(this, time[0], time.length > 1 ? time[1] : "#E47DF9").show();
    }

    public void todoHeaderClick(String tag) {
        String[] todo = tag.split("\u2015");
        new TodoViewDialog(this, todo[0], todo.length > 1 ? todo[1] : "#E47DF9").show();
    }

    public void mediaItemClick(String fileName) {
        FindEditor();
        // Each entry has a five-character prefix before the file name; a file not found opens the
        // viewer at 0.
        ArrayList<String> photoArray = editor.itemMimeTypeMediaArray();
        int position = 0;
        for (int i = 0; i < photoArray.size(); i++) {
            if (photoArray.get(i).substring(5).equals(fileName)) {
                position = i;
                break;
            }
        }
        if (photoArray.isEmpty()) return;

        Intent intent = new Intent(this, PhotoFullScreenActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("photoArray", photoArray);
        Utils.callActivityForResult(this, intent, 102);
    }

    /**
     * Crops a copy of the image with the system crop screen; the copy replaces the image.
     */
    public void startCropView(int index, String imageName) {
        cropIndex = index;
        // The crop is written to a new file named from the time plus _c.jpg, and the source image
        // is left as it is.
        cropName = Utils.getTime() + "_c.jpg";
        File source = new File(PathUtils.DIRECTORY_PHOTO + imageName);
        File target = new File(PathUtils.DIRECTORY_PHOTO + cropName);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Utils.getFileUri(this, source), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Utils.getFileUri(this, target));
        // Both grants let the crop screen read the source and write the output.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, 3006);
        } catch (ActivityNotFoundException e) {
            // No crop screen is installed.
            Utils.showToast(this, getString(R.string.deco_add_03));
        }
    }

    private void openGallery() {
        // Without permission, request 9105 is made, and onRequestPermissionsResult opens the
        // gallery when it is granted.
        if (PermissionUtils.checkImagePermission(this, 9105)) Utils.openGallery(this, Utils.PHOTOCOUNT);
    }

    private void openVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        Utils.callActivityForResult(this, intent, 3003);
    }

    private void openRecorder() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            new RecorderDialog(this).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 9106);
        }
    }

    private void collageAction() {
        ArrayList<String> photos = editor.itemPhotoArray();
        // A collage needs at least two photos.
        if (photos.size() < 2) {
            Utils.showToast(this, getString(R.string.deco_add_02));
            return;
        }
        Intent intent = new Intent(this, PuzzleActivity.class);
        intent.putStringArrayListExtra("collage_path", photos);
        Utils.callActivityForResult(this, intent, 3005);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 9105) openGallery();
            else if (requestCode == 9106) new RecorderDialog(this).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, for any request, changes nothing.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 101:
                isUpdateFolder = true;
                if (bottomPager != null) bottomPager.UpdateFolderList();
                break;
            case 3002:
                ArrayList<Uri> uris = data.getParcelableArrayListExtra("extra.SELECTION");
                if (uris != null && !uris.isEmpty()) {
                    PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
                    mSelection.clear();
                    // More than PHOTOCOUNT picks are cut to the first PHOTOCOUNT.
                    mSelection.addAll(uris.subList(0, Math.min(uris.size(), Utils.PHOTOCOUNT)));
                    // mSelection is refilled before SetPhotoView copies it.
                    new SetPhotoView(loading).execute();
                }
                break;
            case 3003:
                String videoPath = PathUtils.getPath(this, data.getData());
                if (!TextUtils.isEmpty(videoPath)) editor.insertVideo(new ArrayList<>(Collections.singletonList(videoPath)));
                break;
            case 3004:
                addFonts(data);
                break;
            case 3005:
                String saveName = data.getStringExtra("saveName");
                if (!TextUtils.isEmpty(saveName)) editor.insertImage(new ArrayList<>(Collections.singletonList(saveName)));
                break;
            case 3006:
                // The image is replaced only when the crop screen wrote the output file.
                if (new File(PathUtils.DIRECTORY_PHOTO + cropName).exists()) editor.replaceImage(cropIndex, cropName);
                break;
        }
    }

    /**
     * Copies the picked .ttf / .otf files into the font folder and lists them in the font sheet.
     */
    private void addFonts(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // Several files arrive in ClipData, a single one in getData.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        ArrayList<String> names = new ArrayList<>();
        PathUtils.createDirectory(PathUtils.DIRECTORY_FONT);
        for (Uri uri : uris) {
            String path = PathUtils.getPath(this, uri);
            if (TextUtils.isEmpty(path)) continue;
            File file = new File(path);
            String extension = PathUtils.getExtension(file.getName());
            // Only .ttf and .otf files are copied; the extension is compared with its dot,
            // ignoring case.
            if (!extension.equalsIgnoreCase(".ttf") && !extension.equalsIgnoreCase(".otf")) continue;
            try {
                PathUtils.CopyFile(file, new File(PathUtils.DIRECTORY_FONT + file.getName()));
                // The font is listed under its own file name.
                names.add(file.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!names.isEmpty()) {
            isSyncFont = true;
            // The font sheet, if one has been opened, shows the new fonts.
            if (bottomUserFont != null) bottomUserFont.safAddFont(names);
        }
    }

    /**
     * Scales each picked image (mSelection) to at most 1600x1600, saves it as a JPEG in the photo
     * folder and inserts them into the editor.
     */
    public class SetPhotoView extends AsyncTaskExecutorService<Void, Void, ArrayList<String>> {
        CircularLoadingView loading;
        /**
         * Copied at construction, so later changes to mSelection do not affect this run.
         */
        ArrayList<Uri> imageUris = new ArrayList<>(mSelection);

        public SetPhotoView(CircularLoadingView loading) {
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override
        protected ArrayList<String> doInBackground(Void v) {
            ArrayList<String> imageArray = new ArrayList<>();
            for (int i = 0; i < imageUris.size(); i++) {
                // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888.
                Bitmap bitmap = BitmapResizerFactory.scaleDownBitmap(DecoAddActivity.this, imageUris.get(i), 1600, 1600, Bitmap.Config.RGB_565, false, false);
                if (bitmap != null) {
                    // The index counts every uri, so a failed decode leaves a gap; for example, if
                    // the second fails, the files end in _1 and _3.
                    String fileName = Utils.getTime() + "_" + (i + 1) + ".jpg";
                    BitmapUtils.saveBitmap(bitmap, new File(PathUtils.DIRECTORY_PHOTO + fileName));
                    imageArray.add(fileName);
                }
            }
            return imageArray;
        }

        @Override
        protected void onPostExecute(ArrayList<String> imageArray) {
            loading.setVisibility(View.GONE);
            loading.stopAnim();
            // Only decoded images are inserted.
            if (!imageArray.isEmpty()) editor.insertImage(imageArray);
        }
    }

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes the drawer; in edit mode it then saves and closes.
                if (isOpenDrawer()) infoNavDrawer.closeDrawer(infoNav);
                else if (editMode) SaveMemoAction(true);
                else finish();
            }
        });
    }

    void nFinish() {
        finish();
        overridePendingTransition(0, R.anim.n_fade_out);
    }

    /**
     * The callers read what changed from the result.
     */
    @Override
    public void finish() {
        clearSavedTimer();
        // No result is set when nothing changed, so the caller gets RESULT_CANCELED.
        if (isUpdateView || isUpdateFolder) {
            // The result reuses the starting intent with the flags added.
            Intent intent = getIntent();
            intent.putExtra("isUpdateView", isUpdateView);
            intent.putExtra("isUpdateFolder", isUpdateFolder);
            intent.putExtra("isUpdateFile", isUpdateFile);
            intent.putExtra("isSyncPhoto", isSyncPhoto);
            intent.putExtra("isSyncAudio", isSyncAudio);
            intent.putExtra("isSyncVideo", isSyncVideo);
            intent.putExtra("isSyncFont", isSyncFont);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sound and video stop when the screen goes to the background.
        if (editor != null) editor.pauseAllAudios();
        JZVideoPlayer.goOnPlayOnPause();
    }

    @Override
    protected void onDestroy() {
        // Only the timer is removed here, not the savedState draft, so a draft left by a destroyed
        // screen can be reopened in mode 10; finish, by contrast, drops it.
        savedHandler.removeCallbacks(savedTimer);
        if (editor != null) {
            editor.destroyAllAudios();
            editor.releaseAllVideos();
        }
        super.onDestroy();
    }
}
