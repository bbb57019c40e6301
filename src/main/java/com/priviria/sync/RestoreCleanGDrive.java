/*
 * Reuses the RestoreGDrive screen with its own title, button text and message, and replaces its
 * job with a background task that deletes the backup folder on Drive. On success it clears
 * SYNC_NAME, shows a toast and finishes with RESULT_OK; on error it passes the exception to
 * failed.
 */
package com.priviria.sync;

import static com.priviria.utils.Utils.savePrefs;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.api.services.drive.Drive;
import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.utils.Utils;

/**
 * Deletes the Drive backup of ACCOUNT_NAME (its folder with the database and the media) once the
 * user confirms. The next sync then uploads the whole diary again.
 */
public class RestoreCleanGDrive extends RestoreGDrive {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.restore_title)).setText(R.string.sync_27);
        restore_ok.setText(R.string.sync_28);
        // Without an account the message is sync_16 instead of the confirmation text sync_29.
        showMessage(getString(TextUtils.isEmpty(mAccountName) ? R.string.sync_16 : R.string.sync_29));
    }

    @Override
    void runJob() {
        new CleanTask().execute();
    }

    private class CleanTask extends AsyncTaskExecutorService<Void, Void, Boolean> {
        private Exception error;

        @Override
        protected Boolean doInBackground(Void params) {
            try {
                // Holding driveLock keeps this deletion from overlapping other code that
                // synchronizes on the same lock.
                synchronized (driveLock) {
                    Drive service = GoogleDriveUtils.getDriveService(getApplicationContext(), mAccountName);
                    String folderId = GoogleDriveUtils.getFolderId(service, false);
                    // A missing folder counts as success, because there is nothing to delete.
                    if (folderId != null) {
                        service.files().delete(folderId).execute();
                    }
                    return true;
                }
            } catch (Exception e) {
                // The exception is kept for onPostExecute, which runs afterwards and passes it to
                // failed.
                error = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                savePrefs("SYNC_NAME", "");
                Utils.showToast(RestoreCleanGDrive.this, getString(R.string.sync_31));
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                failed(error);
            }
        }
    }
}
