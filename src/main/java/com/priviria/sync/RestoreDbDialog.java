/*
 * Lists the regular files of the backup directory in reverse name order and shows each one under a
 * readable title. A tap asks for confirmation before restoring. restoreDatabase checks that the
 * file opens as SQLite with a memo table, copies it next to the live database, deletes the journal
 * and renames the copy over the live file. It then either refreshes the main activity or rebuilds
 * the shared database helper.
 */
package com.priviria.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.CustomDialog;
import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lists the database backups in DIRECTORY_BACKUP, newest first. A picked one, once confirmed,
 * replaces the diary.
 */
public class RestoreDbDialog extends Dialog {
    private final Activity activity;
    /**
     * Kept in the same order as the adapter's names, so a clicked position indexes both lists.
     */
    private final ArrayList<File> backups = new ArrayList<>();
    private CustomDialog confirmDialog;

    public RestoreDbDialog(Activity activity) {
        super(activity, R.style.Dialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_db_dialog);

        // listFiles returns null when the directory is missing or unreadable; the list then stays
        // empty and restore_empty is shown.
        File[] files = new File(PathUtils.DIRECTORY_BACKUP).listFiles(File::isFile);
        if (files != null) {
            // Reversed name comparison; for exported backups the fixed-width stamp in the name
            // makes this newest first.
            Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
            backups.addAll(Arrays.asList(files));
        }
        ArrayList<String> names = new ArrayList<>();
        for (File file : backups) {
            names.add(getBackupTitle(file.getName()));
        }

        ListView list = findViewById(R.id.restore_list);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setEmptyView(findViewById(R.id.restore_empty));
        list.setOnItemClickListener((parent, view, position, id) -> confirmRestore(backups.get(position), names.get(position)));
        findViewById(R.id.restore_close).setOnClickListener(v -> dismiss());
    }

    /** The time of an exported backup, else the file name. */
    static String getBackupTitle(String name) {
        if (name.startsWith(SyncActivity.BACKUP_PREFIX) && name.endsWith(SyncActivity.BACKUP_EXT)) {
            // Strips the prefix and the extension to leave the stamp; a stamp that fails to parse
            // falls through to the raw name.
            String stamp = name.substring(SyncActivity.BACKUP_PREFIX.length(), name.length() - SyncActivity.BACKUP_EXT.length());
            try {
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).parse(stamp));
            } catch (ParseException ignored) {
            }
        }
        return name;
    }

    private void confirmRestore(File backup, String title) {
        // confirmDialog is a field so that the button lambdas can dismiss the dialog they belong
        // to.
        confirmDialog = new CustomDialog(activity, getContext().getString(R.string.sync_20),
                getContext().getString(R.string.sync_21, title),
                getContext().getString(R.string.sync_22), getContext().getString(R.string.sync_23),
                v -> confirmDialog.dismiss(),
                v -> {
                    confirmDialog.dismiss();
                    if (restoreDatabase(activity, backup)) {
                        Utils.showToast(activity, getContext().getString(R.string.scoped_016));
                        // Only a SyncActivity host records the sync time after a restore.
                        if (activity instanceof SyncActivity) {
                            ((SyncActivity) activity).saveTime();
                        }
                        dismiss();
                    } else {
                        Utils.showToast(activity, getContext().getString(R.string.sync_24));
                    }
                });
        confirmDialog.show();
    }

    /**
     * Replaces the diary database with the file when it is one (it has the memo table), then
     * reopens the database and refreshes the main screen. May run on a worker thread.
     */
    static boolean restoreDatabase(Context context, File file) {
        try {
            // Opening read-only and counting memo rows fails for a non-SQLite file or for one
            // without a memo table, which rejects it before the live file is touched.
            SQLiteDatabase check = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = check.rawQuery("SELECT COUNT(*) FROM memo", null)) {
                c.moveToFirst();
            } finally {
                check.close();
            }
        } catch (Exception e) {
            return false;
        }

        File dbFile = new File(DecoDBHelper.getDatabasePath());
        // Copying to a side file first means a failed copy leaves the current database intact.
        File temp = new File(dbFile.getPath() + ".restore");
        try {
            PathUtils.CopyFile(file, temp);
        } catch (IOException e) {
            temp.delete();
            return false;
        }
        // The open connection keeps reading the old file until the database is reopened.
        new File(dbFile.getPath() + "-journal").delete();
        // On a failed rename the copy is deleted and the old database file stays in place.
        if (!temp.renameTo(dbFile)) {
            temp.delete();
            return false;
        }

        // While the main activity is alive, its RestoreUpdateViews takes over; otherwise only the
        // shared Utils.db is rebuilt from the new file.
        Activity main = DecoDiaryActivity.PopActivity;
        if (main instanceof DecoDiaryActivity && !main.isFinishing() && !main.isDestroyed()) {
            ((DecoDiaryActivity) main).RestoreUpdateViews();
        } else {
            Utils.db = DecoDBHelper.reInstance(context.getApplicationContext());
        }
        return true;
    }
}
