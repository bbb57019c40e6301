package com.priviria.sync;

import static com.priviria.utils.Utils.pref;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.priviria.decodiary.R;

/**
 * The screen (restore_gdrive) of a Drive job on the backup of ACCOUNT_NAME: the job runs when the
 * network allows it, and again after a sign-in the user fixed.
 */
abstract class RestoreGDrive extends SyncActivity {
    private static final int REQUEST_AUTHORIZATION = 22;

    TextView restore_message, restore_ok;
    private View restore_progress;

    /** Starts the job's task; it ends in finish() or in failed(). */
    abstract void runJob();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_gdrive);

        mAccountName = pref.getString("ACCOUNT_NAME", null);
        ((TextView) findViewById(R.id.restore_account)).setText(TextUtils.isEmpty(mAccountName) ? getString(R.string.sync_17) : mAccountName);
        restore_message = findViewById(R.id.restore_message);
        restore_ok = findViewById(R.id.restore_ok);
        restore_progress = findViewById(R.id.restore_progress);
        restore_ok.setOnClickListener(v -> start());
        findViewById(R.id.restore_cancel).setOnClickListener(v -> finish());
    }

    void showMessage(String message) {
        restore_message.setText(message);
        restore_progress.setVisibility(View.GONE);
        restore_ok.setEnabled(!TextUtils.isEmpty(mAccountName));
    }

    void start() {
        if (!GoogleDriveUtils.isNetworkAllowed(this)) {
            showMessage(getString(R.string.sync_15));
            return;
        }
        restore_progress.setVisibility(View.VISIBLE);
        restore_ok.setEnabled(false);
        runJob();
    }

    /** A sign-in the user can fix is asked for; any other failure is shown. */
    void failed(Exception error) {
        if (!recoverSignIn(error, REQUEST_AUTHORIZATION)) {
            showMessage(getString(R.string.sync_18));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTHORIZATION || requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                start();
            } else {
                showMessage(getString(R.string.sync_18));
            }
        }
    }
}
