package com.priviria.sync;

import static com.priviria.utils.Utils.pref;
import static com.priviria.utils.Utils.savePrefs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.api.services.drive.Drive;
import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.utils.Utils;

/**
 * Deletes the Drive backup of ACCOUNT_NAME (its folder with the database and the media) once the
 * user confirms. The next sync then uploads the whole diary again.
 */
public class RestoreCleanGDrive extends SyncActivity {
    private static final int REQUEST_AUTHORIZATION = 22;

    private TextView restore_message, restore_ok;
    private View restore_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_gdrive);

        mAccountName = pref.getString("ACCOUNT_NAME", null);
        ((TextView) findViewById(R.id.restore_title)).setText(R.string.sync_27);
        ((TextView) findViewById(R.id.restore_account)).setText(TextUtils.isEmpty(mAccountName) ? getString(R.string.sync_17) : mAccountName);
        restore_message = findViewById(R.id.restore_message);
        restore_ok = findViewById(R.id.restore_ok);
        restore_progress = findViewById(R.id.restore_progress);
        restore_ok.setText(R.string.sync_28);
        restore_ok.setOnClickListener(v -> startClean());
        findViewById(R.id.restore_cancel).setOnClickListener(v -> finish());

        showMessage(getString(TextUtils.isEmpty(mAccountName) ? R.string.sync_16 : R.string.sync_29));
    }

    private void showMessage(String message) {
        restore_message.setText(message);
        restore_progress.setVisibility(View.GONE);
        restore_ok.setEnabled(!TextUtils.isEmpty(mAccountName));
    }

    private void startClean() {
        if (!GoogleDriveUtils.isNetworkAllowed(this)) {
            showMessage(getString(R.string.sync_15));
            return;
        }
        restore_progress.setVisibility(View.VISIBLE);
        restore_ok.setEnabled(false);
        new CleanTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTHORIZATION || requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                startClean();
            } else {
                showMessage(getString(R.string.sync_18));
            }
        }
    }

    private class CleanTask extends AsyncTaskExecutorService<Void, Void, Boolean> {
        private Exception error;

        @Override
        protected Boolean doInBackground(Void params) {
            try {
                synchronized (driveLock) {
                    Drive service = GoogleDriveUtils.getDriveService(getApplicationContext(), mAccountName);
                    String folderId = GoogleDriveUtils.getFolderId(service, false);
                    if (folderId != null) {
                        service.files().delete(folderId).execute();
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
            if (success) {
                savePrefs("SYNC_NAME", "");
                Utils.showToast(RestoreCleanGDrive.this, getString(R.string.sync_31));
                setResult(RESULT_OK, getIntent());
                finish();
            } else if (!recoverSignIn(error, REQUEST_AUTHORIZATION)) {
                showMessage(getString(R.string.sync_18));
            }
        }
    }
}
