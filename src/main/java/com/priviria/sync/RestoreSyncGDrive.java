package com.priviria.sync;

import static com.priviria.utils.Utils.savePrefs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.utils.Utils;

import java.io.IOException;

/**
 * Restores the diary from the Drive backup of ACCOUNT_NAME. Mode 0 (the intro, right after the
 * account was chosen) starts at once; mode 1 (settings) waits for the user to confirm, since the
 * diary on this device is replaced. The result is RESULT_OK with "restoreOK" true after a restore
 * and false when the account has no backup yet; a failure leaves it cancelled.
 */
public class RestoreSyncGDrive extends RestoreGDrive {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(mAccountName)) {
            showMessage(getString(R.string.sync_16));
        } else if (getIntent().getIntExtra("mode", 1) == 0) {
            start();
        }
    }

    @Override
    void runJob() {
        restore_message.setText(R.string.sync_26);
        new RestoreTask().execute();
    }

    private void finishRestore(boolean restored) {
        Intent intent = getIntent();
        intent.putExtra("restoreOK", restored);
        setResult(RESULT_OK, intent);
        finish();
    }

    /** Returns the stamp of the restored database, "" when Drive has none. */
    private class RestoreTask extends AsyncTaskExecutorService<Void, Void, String> {
        private Exception error;

        @Override
        protected String doInBackground(Void params) {
            try {
                synchronized (driveLock) {
                    Drive service = GoogleDriveUtils.getDriveService(getApplicationContext(), mAccountName);
                    String folderId = GoogleDriveUtils.getFolderId(service, false);
                    File remote = folderId == null ? null : GoogleDriveUtils.findFile(service, folderId, GoogleDriveUtils.DB_NAME);
                    if (remote == null) {
                        return "";
                    }
                    java.io.File download = new java.io.File(getCacheDir(), GoogleDriveUtils.DB_NAME + ".download");
                    GoogleDriveUtils.download(service, remote.getId(), download);
                    boolean restored = RestoreDbDialog.restoreDatabase(RestoreSyncGDrive.this, download);
                    download.delete();
                    if (!restored) {
                        throw new IOException("not a diary database");
                    }
                    return remote.getDescription() == null ? timeStamp() : remote.getDescription();
                }
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String stamp) {
            if (error != null) {
                saveSyncState(false, !isSignInError(error));
                failed(error);
            } else if (stamp.isEmpty()) {
                Utils.showToast(RestoreSyncGDrive.this, getString(R.string.sync_25));
                finishRestore(false);
            } else {
                savePrefs("SYNC_NAME", stamp);
                saveSyncState(true, true);
                Utils.showToast(RestoreSyncGDrive.this, getString(R.string.scoped_016));
                finishRestore(true);
            }
        }
    }
}
