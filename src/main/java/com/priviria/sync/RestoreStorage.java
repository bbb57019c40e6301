/*
 * Opens the system picker once per activity, copies the picked document into the cache, and hands
 * that copy to RestoreDbDialog.restoreDatabase, deleting the copy afterwards; the pick result
 * always ends the activity, with a toast when the file was not restored.
 */
package com.priviria.sync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Restores the diary from a backup file the user picks with the system file picker. The result is
 * RESULT_OK only when the file was a diary database and replaced the diary.
 */
public class RestoreStorage extends BaseActivity {
    private static final int REQUEST_PICK_BACKUP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means the first creation, so a recreated activity does not open a second
        // picker while the first one's result is still coming.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            try {
                startActivityForResult(intent, REQUEST_PICK_BACKUP);
            } catch (ActivityNotFoundException e) {
                // With no app to pick documents, the activity ends with its default, cancelled
                // result.
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_BACKUP) {
            Uri uri = data == null ? null : data.getData();
            if (resultCode == RESULT_OK && uri != null) {
                if (restore(uri)) {
                    // saveTime makes SAVE_TIME the restore's time, so a later sync treats this
                    // diary as the newest local change.
                    if (DecoDiaryActivity.PopActivity instanceof SyncActivity) {
                        ((SyncActivity) DecoDiaryActivity.PopActivity).saveTime();
                    }
                    setResult(RESULT_OK, new Intent());
                } else {
                    Utils.showToast(this, getString(R.string.sync_24));
                }
            }
            // Reached for a cancelled pick too, which leaves the result cancelled.
            finish();
        }
    }

    private boolean restore(Uri uri) {
        // The same cache name is reused by every restore, so a new copy overwrites an old one.
        File copy = new File(getCacheDir(), "restore.db");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                // A null stream counts as a failed restore; try-with-resources skips closing a
                // null resource.
                return false;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | SecurityException e) {
            // Drops a partial copy left by a failed read or write.
            copy.delete();
            return false;
        }
        boolean restored = RestoreDbDialog.restoreDatabase(this, copy);
        // The copy is deleted whether or not the restore succeeded.
        copy.delete();
        return restored;
    }
}
