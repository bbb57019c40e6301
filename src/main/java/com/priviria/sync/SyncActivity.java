package com.priviria.sync;

import static com.priviria.utils.Utils.pref;
import static com.priviria.utils.Utils.savePrefs;
import static com.priviria.utils.Utils.showToast;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.CustomDialog;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.utils.DateUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backup and sync for the screens that show them. The Drive backup holds the database, stamped
 * with the change time it was uploaded with, and the media files. A sync takes the Drive database
 * when it is not the one this device last synced with (SYNC_NAME) and is newer than the last local
 * change (SAVE_TIME); otherwise it backs this device's diary up. Local backups of the database go
 * to DIRECTORY_BACKUP on exit, the newest MAX_BACKUP of them kept.
 *
 * Request codes: 21 account picker; 22, 23 and 24 sign-in recovery of a user sync, a backup and a
 * start-up sync; 9001 the Google Play services dialog.
 */
public class SyncActivity extends BaseActivity {
    protected ImageView action_sync, action_sync_fail;
    protected TextView sync_account, sync_date, sync_info;
    protected CustomDialog mCustomDialog;
    protected Snackbar mSnackBar;
    protected String mAccountName;
    public static Drive mService;

    /** Media kinds changed since the last backup; the next backup uploads those missing on Drive. */
    public boolean syncPhoto, syncAudio, syncVideo, syncFont;
    /** Set by a change of the diary; the exit then keeps a local backup. */
    public boolean isSave;

    static final String BACKUP_PREFIX = "decodiary_";
    static final String BACKUP_EXT = ".db";
    static final int MAX_BACKUP = 10;

    /** One Drive job at a time, so two backups never create the same file twice. */
    static final Object driveLock = new Object();

    public void launchGooglePicker() {
        launchGooglePicker(this);
    }

    public void launchGooglePicker(Activity activity) {
        try {
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    null, null, null, null);
            activity.startActivityForResult(intent, 21);
        } catch (ActivityNotFoundException e) {
            ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
        }
    }

    /**
     * The snackbar's action opens the store page of Google Play services.
     */
    public void ShowSnackBarPlayService(String message, String action) {
        mSnackBar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction(action, v -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                });
        Utils.SnackBarStyle(this, mSnackBar);
        mSnackBar.show();
    }

    /**
     * Shows the account and the state of the last sync in the views this screen has.
     */
    public void initAccount() {
        mAccountName = pref.getString("ACCOUNT_NAME", null);
        String syncTime = pref.getString("SYNC_TIME", "");
        // As in the settings: the last success, a failure after sign-in, or never synced.
        boolean synced = syncTime.length() > 0 && pref.getBoolean("SYNC_STATUS", false);
        boolean failed = syncTime.length() > 0 && !synced && pref.getBoolean("AUTH_STATUS", false);

        if (sync_account != null) {
            sync_account.setText(TextUtils.isEmpty(mAccountName) ? getString(R.string.sync_17) : mAccountName);
        }
        if (sync_date != null) {
            sync_date.setText(synced || failed ? DateUtils.format3(syncTime) : "");
        }
        if (sync_info != null) {
            sync_info.setText(synced ? getString(R.string.sync_11).trim()
                    : failed ? getString(R.string.sync_12).trim() : getString(R.string.sync_13));
        }
        if (action_sync_fail != null) {
            action_sync_fail.setVisibility(failed ? View.VISIBLE : View.GONE);
        }
    }

    /** The sync at start: quiet, and only when there is an account and an allowed network. */
    public void startSyncDiaryGDrive() {
        if (isSyncReady(false)) {
            syncDiaryGDrive(0);
        }
    }

    /** The sync the user asked for: a missing account or network is told. */
    public void launchSyncDiaryGDrive() {
        if (isSyncReady(true)) {
            syncDiaryGDrive(1);
        }
    }

    private boolean isSyncReady(boolean isUser) {
        mAccountName = pref.getString("ACCOUNT_NAME", null);
        if (TextUtils.isEmpty(mAccountName)) {
            if (isUser) {
                showToast(this, getString(R.string.sync_16));
            }
            return false;
        }
        if (!GoogleDriveUtils.isNetworkAllowed(this)) {
            if (isUser) {
                showToast(this, getString(R.string.sync_15));
            }
            return false;
        }
        return true;
    }

    /**
     * mode 0 is the start-up sync, 1 the user's, 4 the start-up sync again after the user let the
     * account in. Only mode 0 keeps failures to the sync state.
     */
    public void syncDiaryGDrive(int mode) {
        new SyncTask(mode).execute();
    }

    /** Uploads the database and the changed media kinds, when an account and network allow it. */
    public void launchBackupDiaryToGDrive() {
        if (isSyncReady(false)) {
            new BackupTask().execute();
        }
    }

    public void saveTime_launchBackupMemo() {
        saveTime();
        launchBackupDiaryToGDrive();
    }

    public void saveTime_launchBackupPhoto() {
        saveTime();
        syncPhoto = true;
        launchBackupDiaryToGDrive();
    }

    /** Records that the diary changed now. */
    public void saveTime() {
        isSave = true;
        savePrefs("SAVE_TIME", timeStamp());
    }

    static String timeStamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /** Copies the database into DIRECTORY_BACKUP under a name that sorts by time. */
    public void exportDatabase() {
        java.io.File dir = PathUtils.createDirectory(PathUtils.DIRECTORY_BACKUP);
        java.io.File dst = new java.io.File(dir, BACKUP_PREFIX + timeStamp() + BACKUP_EXT);
        try {
            PathUtils.CopyFile(new java.io.File(DecoDBHelper.getDatabasePath()), dst);
        } catch (IOException e) {
            dst.delete();
        }
    }

    /** Deletes the oldest local backups beyond the newest MAX_BACKUP. */
    public void deleteOldestFile() {
        java.io.File[] files = new java.io.File(PathUtils.DIRECTORY_BACKUP).listFiles(
                (dir, name) -> name.startsWith(BACKUP_PREFIX) && name.endsWith(BACKUP_EXT));
        if (files != null && files.length > MAX_BACKUP) {
            Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
            for (int i = 0; i < files.length - MAX_BACKUP; i++) {
                files[i].delete();
            }
        }
    }

    private Drive getService() {
        if (mService == null) {
            mService = GoogleDriveUtils.getDriveService(getApplicationContext(), mAccountName);
        }
        return mService;
    }

    /**
     * Saves the state of a finished Drive job that SettingsActivity and the cover show. A failed
     * sign-in leaves AUTH_STATUS false, which they show as "not synced".
     */
    void saveSyncState(boolean success, boolean signedIn) {
        savePrefs("SYNC_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        savePrefs("SYNC_STATUS", success);
        savePrefs("AUTH_STATUS", signedIn);
        initAccount();
    }

    /**
     * Handles a failure of a Drive job: a sign-in the user can fix is started with requestCode, a
     * missing Google Play services shows its dialog. It returns whether the user was asked.
     */
    boolean recoverSignIn(Exception error, int requestCode) {
        if (error instanceof UserRecoverableAuthIOException) {
            startActivityForResult(((UserRecoverableAuthIOException) error).getIntent(), requestCode);
            return true;
        }
        if (error instanceof GooglePlayServicesAvailabilityIOException) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            Dialog dialog = availability.getErrorDialog(this,
                    ((GooglePlayServicesAvailabilityIOException) error).getConnectionStatusCode(), 9001);
            if (dialog != null) {
                dialog.show();
            }
            return true;
        }
        return false;
    }

    static boolean isSignInError(Exception error) {
        return error instanceof GoogleAuthIOException;
    }

    /** Replaces the diary with the Drive database when that is newer; returns whether it did. */
    private class SyncTask extends AsyncTaskExecutorService<Void, Void, Boolean> {
        private final int mode;
        private Exception error;

        SyncTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected Boolean doInBackground(Void params) {
            try {
                synchronized (driveLock) {
                    Drive service = getService();
                    String folderId = GoogleDriveUtils.getFolderId(service, false);
                    File remote = folderId == null ? null : GoogleDriveUtils.findFile(service, folderId, GoogleDriveUtils.DB_NAME);
                    String remoteStamp = remote == null || remote.getDescription() == null ? "" : remote.getDescription();
                    if (remote == null || remoteStamp.equals(pref.getString("SYNC_NAME", ""))
                            || remoteStamp.compareTo(pref.getString("SAVE_TIME", "")) <= 0) {
                        return false;
                    }
                    java.io.File download = new java.io.File(getCacheDir(), GoogleDriveUtils.DB_NAME + ".download");
                    GoogleDriveUtils.download(service, remote.getId(), download);
                    boolean restored = RestoreDbDialog.restoreDatabase(SyncActivity.this, download);
                    download.delete();
                    if (!restored) {
                        throw new IOException("not a diary database");
                    }
                    savePrefs("SYNC_NAME", remoteStamp);
                    return true;
                }
            } catch (Exception e) {
                error = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean restored) {
            if (error != null) {
                saveSyncState(false, !isSignInError(error));
                if (!recoverSignIn(error, mode == 1 ? 22 : 24) && mode != 0) {
                    showToast(SyncActivity.this, getString(R.string.sync_18));
                }
            } else if (restored) {
                saveSyncState(true, true);
            } else {
                // This device holds the newest diary: all of it goes up.
                syncPhoto = syncAudio = syncVideo = syncFont = true;
                if (SyncActivity.this instanceof DecoDiaryActivity) {
                    ((DecoDiaryActivity) SyncActivity.this).SyncUpdateViews();
                } else {
                    saveTime_launchBackupMemo();
                }
            }
        }
    }

    /** Uploads the database and the missing files of the media kinds flagged when it started. */
    private class BackupTask extends AsyncTaskExecutorService<Void, Void, Boolean> {
        private final boolean photo = syncPhoto, audio = syncAudio, video = syncVideo, font = syncFont;
        private Exception error;

        BackupTask() {
            syncPhoto = syncAudio = syncVideo = syncFont = false;
        }

        @Override
        protected Boolean doInBackground(Void params) {
            try {
                synchronized (driveLock) {
                    Drive service = getService();
                    String folderId = GoogleDriveUtils.getFolderId(service, true);
                    Map<String, File> remoteFiles = GoogleDriveUtils.listFolder(service, folderId);

                    String stamp = pref.getString("SAVE_TIME", "");
                    if (stamp.length() == 0) {
                        stamp = timeStamp();
                    }
                    java.io.File copy = new java.io.File(getCacheDir(), GoogleDriveUtils.DB_NAME + ".upload");
                    PathUtils.CopyFile(new java.io.File(DecoDBHelper.getDatabasePath()), copy);
                    GoogleDriveUtils.upload(service, folderId, remoteFiles.get(GoogleDriveUtils.DB_NAME),
                            GoogleDriveUtils.DB_NAME, stamp, copy);
                    copy.delete();
                    savePrefs("SYNC_NAME", stamp);

                    List<String> names = new ArrayList<>();
                    if (photo) names.addAll(Utils.db.getAllImageList());
                    if (audio) names.addAll(Utils.db.getAllAudioList());
                    if (video) names.addAll(Utils.db.getAllVideoList());
                    if (font) names.addAll(Utils.db.getAllFontList());
                    for (String name : names) {
                        java.io.File local = GoogleDriveUtils.getLocalFile(name);
                        if (!remoteFiles.containsKey(name) && local.exists()) {
                            GoogleDriveUtils.upload(service, folderId, null, name, null, local);
                            remoteFiles.put(name, new File().setName(name));
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
                error = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            saveSyncState(success, error == null || !isSignInError(error));
            if (error != null) {
                // The kinds not uploaded wait for the next backup.
                syncPhoto |= photo;
                syncAudio |= audio;
                syncVideo |= video;
                syncFont |= font;
                recoverSignIn(error, 23);
            }
        }
    }
}
