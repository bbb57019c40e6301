/*
 * Stands in for the device's image provider under Robolectric: register binds this provider to the
 * media store authority, and addImage writes a real JPEG under external storage, then inserts its
 * name, path and album through the ContentResolver. Rows live in an in-memory list owned by the
 * provider instance. insert gives each row the next _ID and notifies observers of the URI, and
 * query replays the list backwards with the requested columns. register must run before addImage
 * so the inserts land in this provider's list.
 */
package com.priviria.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the device's image store as the picker reads it. Rows are what the test inserts
 * through the ContentResolver; a selection "bucket_display_name =?" filters by album; rows come
 * back newest first.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Rows are kept in insertion order, so index i holds the row with _ID i+1; query walks the
     * list from the end to return newest first.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    public static void register() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Writes a small JPEG into the album's folder and inserts it into the store; returns its path. */
    public static String addImage(Context context, String album, String name, int color) throws IOException {
        // Files go to Pictures/<album> under external storage; mkdirs leaves an existing folder
        // alone, so several images can share an album.
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/" + album);
        dir.mkdirs();
        File file = new File(dir, name);
        // A 60×40 bitmap filled with the one colour and compressed as JPEG at quality 90 gives the
        // picker a real file to decode.
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // The album name is what query compares against args[0] when a selection is given.
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return file.getAbsolutePath();
    }

    public static String addImage(Context context, String album, String name) throws IOException {
        return addImage(context, album, name, Color.BLUE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The columns are exactly the requested projection, in its order; a column the row lacks
        // comes back null.
        MatrixCursor c = new MatrixCursor(projection);
        for (int i = rows.size() - 1; i >= 0; i--) {
            ContentValues row = rows.get(i);
            // Any non-null selection is treated as the album filter and its text is never read:
            // with args {"Camera"}, a row of album Trip is skipped.
            if (selection != null && !args[0].equals(row.getAsString(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))) continue;
            Object[] values = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) values[k] = row.get(projection[k]);
            c.addRow(values);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // With two rows stored, the new row gets _ID 3, and the returned URI also ends in 3
        // because the size after the add is the same number.
        row.put(MediaStore.Images.Media._ID, (long) rows.size() + 1);
        rows.add(row);
        // Observers of the URI, such as a screen that reloads on change, are told a row arrived.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The store cannot shrink or change: delete and update touch no row and report 0.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
