package com.priviria.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.StandInDriveServer;
import com.google.api.services.drive.model.File;
import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.IntroActivity;
import com.priviria.decodiary.R;
import com.priviria.nav.SettingsActivity;
import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Backup and sync through the real screens, against the Drive stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String ACCOUNT = "diary@gmail.com";
    private StandInDriveServer drive;
    private Application app;

    @Before
    public void setUp() throws Exception {
        drive = StandInDriveServer.start();
        System.setProperty("drive.url", drive.getRootUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        Utils.savePrefs("isIntro", true);
    }

    @After
    public void tearDown() {
        drive.stop();
        System.clearProperty("drive.url");
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past clickInterval
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long addMemo(String html) {
        Memo m = new Memo();
        m.setHtml(html);
        m.setNote(html);
        m.setCreated("2024-05-01 10:00:00");
        m.setEdited("2024-05-01 10:00:00");
        m.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        m.setFont("");
        return Utils.db.CreateMemo(m, 1);
    }

    private static java.io.File copyDatabase(String name) throws IOException {
        java.io.File copy = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        PathUtils.CopyFile(new java.io.File(DecoDBHelper.getDatabasePath()), copy);
        return copy;
    }

    private Drive service() {
        return GoogleDriveUtils.getDriveService(app, ACCOUNT);
    }

    private Map<String, File> driveFiles() throws IOException {
        return GoogleDriveUtils.listFolder(service(), GoogleDriveUtils.getFolderId(service(), true));
    }

    private void uploadDatabase(String stamp, java.io.File db) throws IOException {
        GoogleDriveUtils.upload(service(), GoogleDriveUtils.getFolderId(service(), true), null,
                GoogleDriveUtils.DB_NAME, stamp, db);
    }

    private long driveMemoCount() throws IOException {
        java.io.File copy = new java.io.File(app.getCacheDir(), "drive.db");
        GoogleDriveUtils.download(service(), driveFiles().get(GoogleDriveUtils.DB_NAME).getId(), copy);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "memo");
        } finally {
            db.close();
        }
    }

    @Test
    public void syncUploadsDiaryAndSecondInstallRestoresItAndItsPhoto() throws Exception {
        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        java.io.File photo = new java.io.File(PathUtils.DIRECTORY_PHOTO + "p1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        addMemo("\u3014img\u3015p1.jpg");

        // the sync at start finds no backup and uploads the diary with its photo
        Robolectric.buildActivity(DecoDiaryActivity.class).setup();
        waitFor(() -> Utils.pref.getBoolean("SYNC_STATUS", false));
        assertTrue(driveFiles().containsKey("p1.jpg"));
        assertEquals(1, driveMemoCount());

        // a second install with the same account: no diary, no photo, no sync state
        photo.delete();
        app.deleteDatabase("decodiarydb");
        Utils.db = DecoDBHelper.reInstance(app);
        Utils.pref.edit().clear().commit();
        Utils.savePrefs("isIntro", true);
        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);
        SyncActivity.mService = null;
        GoogleDriveUtils.mService = null;

        Robolectric.buildActivity(DecoDiaryActivity.class).setup();
        waitFor(photo::exists);
        assertEquals(1, Utils.db.getAllMemoCount());
        assertTrue(Utils.pref.getBoolean("SYNC_STATUS", false));
    }

    @Test
    public void localChangesNewerThanTheDriveBackupAreUploadedNotReplaced() throws Exception {
        uploadDatabase("20000101000000000", copyDatabase("old.db")); // an old backup without memos
        addMemo("kept");
        Utils.savePrefs("SAVE_TIME", "20240501100000000");
        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);

        Robolectric.buildActivity(DecoDiaryActivity.class).setup();
        waitFor(() -> Utils.pref.getBoolean("SYNC_STATUS", false));
        assertEquals(1, Utils.db.getAllMemoCount());
        assertEquals(1, driveMemoCount());
    }

    @Test
    public void introAccountRestoresTheDiaryFromDrive() throws Exception {
        long id = addMemo("from drive");
        uploadDatabase("20240501100000000", copyDatabase("backup.db"));
        Utils.db.deleteMemo(Utils.db.getMemo(id));
        Utils.pref.edit().clear().commit();

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        click(intro.findViewById(R.id.intro_account));
        ShadowActivity.IntentForResult picker = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(21, picker.requestCode);
        shadowOf(intro).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

        Intent restoreIntent = shadowOf(intro).getNextStartedActivityForResult().intent;
        RestoreSyncGDrive restore = Robolectric.buildActivity(RestoreSyncGDrive.class, restoreIntent).setup().get();
        waitFor(restore::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
        assertTrue(shadowOf(restore).getResultIntent().getBooleanExtra("restoreOK", false));
        assertEquals(1, Utils.db.getAllMemoCount());
        assertEquals("20240501100000000", Utils.pref.getString("SYNC_NAME", ""));

        shadowOf(intro).receiveResult(restoreIntent, Activity.RESULT_OK, shadowOf(restore).getResultIntent());
        assertTrue(intro.isFinishing());
        assertTrue(Utils.pref.getBoolean("isIntro", false));
    }

    @Test
    public void memoChangeIsBackedUpToDrive() throws Exception {
        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        waitFor(() -> Utils.pref.getBoolean("SYNC_STATUS", false));
        String stamp = driveFiles().get(GoogleDriveUtils.DB_NAME).getDescription();
        assertEquals(0, driveMemoCount());

        // the editor saves a memo and returns
        click(main.findViewById(R.id.floating_btn));
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        addMemo("new memo");
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, new Intent());

        waitFor(() -> {
            try {
                return !stamp.equals(driveFiles().get(GoogleDriveUtils.DB_NAME).getDescription());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, driveMemoCount());
    }

    @Test
    public void cleanDeletesTheDriveBackup() throws Exception {
        uploadDatabase("20240501100000000", copyDatabase("backup.db"));
        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);
        Utils.savePrefs("SYNC_NAME", "20240501100000000");

        RestoreCleanGDrive clean = Robolectric.buildActivity(RestoreCleanGDrive.class).setup().get();
        click(clean.findViewById(R.id.restore_ok));
        waitFor(clean::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(clean).getResultCode());
        assertNull(GoogleDriveUtils.getFolderId(service(), false));
        assertEquals("", Utils.pref.getString("SYNC_NAME", null));
    }

    @Test
    public void syncWithoutAccountOrAllowedNetworkFailsWithMessage() {
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        click(main.findViewById(R.id.action_sync));
        assertEquals(main.getString(R.string.sync_16), ShadowToast.getTextOfLatestToast());

        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);
        setNetwork(-1);
        click(main.findViewById(R.id.action_sync));
        assertEquals(main.getString(R.string.sync_15), ShadowToast.getTextOfLatestToast());

        // mobile data only when the settings allow it
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ShadowToast.reset();
        click(main.findViewById(R.id.action_sync));
        assertEquals(main.getString(R.string.sync_15), ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.pref.contains("SYNC_TIME"));
    }

    @Test
    public void accountPickedFromTheCoverIsSaved() {
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        click(main.findViewById(R.id.nav_cover_account));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(21, picker.requestCode);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

        assertEquals(ACCOUNT, Utils.pref.getString("ACCOUNT_NAME", null));
        assertEquals(ACCOUNT, ((TextView) main.findViewById(R.id.nav_cover_account)).getText().toString());
    }

    @Test
    public void exitAfterAChangeKeepsTheNewestLocalBackups() throws Exception {
        java.io.File dir = PathUtils.createDirectory(PathUtils.DIRECTORY_BACKUP);
        for (int i = 0; i < SyncActivity.MAX_BACKUP; i++) {
            assertTrue(new java.io.File(dir, "decodiary_2000010100000000" + i + ".db").createNewFile());
        }
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        click(main.findViewById(R.id.floating_btn));
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        addMemo("saved on exit");
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, new Intent());

        main.getOnBackPressedDispatcher().onBackPressed();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));

        assertTrue(main.isFinishing());
        String[] names = dir.list();
        assertEquals(SyncActivity.MAX_BACKUP, names.length);
        assertFalse(new java.io.File(dir, "decodiary_20000101000000000.db").exists());
        java.io.File newest = new java.io.File(dir, java.util.Collections.max(java.util.Arrays.asList(names)));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(newest.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "memo"));
        db.close();
    }

    @Test
    public void restoreDbDialogBringsBackADeletedMemo() {
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        long id = addMemo("deleted since");
        main.exportDatabase();
        Utils.db.deleteMemo(Utils.db.getMemo(id));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findViewById(R.id.restore_storage));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.restore_list);
        shadowOf(list).performItemClick(0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));

        assertEquals(1, Utils.db.getAllMemoCount());
        assertEquals(main.getString(R.string.scoped_016), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreStorageTakesOnlyADiaryBackup() throws Exception {
        long id = addMemo("from a file");
        java.io.File backup = copyDatabase("picked.db");
        Utils.db.deleteMemo(Utils.db.getMemo(id));
        java.io.File text = new java.io.File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no diary".getBytes());
        }

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.restore_storage).performLongClick();
        Intent restoreIntent = shadowOf(settings).getNextStartedActivityForResult().intent;

        RestoreStorage refused = Robolectric.buildActivity(RestoreStorage.class, restoreIntent).setup().get();
        Intent picker = shadowOf(refused).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(refused).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertTrue(refused.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(refused).getResultCode());
        assertEquals(refused.getString(R.string.sync_24), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Utils.db.getAllMemoCount());

        RestoreStorage restore = Robolectric.buildActivity(RestoreStorage.class, restoreIntent).setup().get();
        picker = shadowOf(restore).getNextStartedActivityForResult().intent;
        shadowOf(restore).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
        assertEquals(1, Utils.db.getAllMemoCount());
    }
}
