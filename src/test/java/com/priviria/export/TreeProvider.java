/*
 * Serves a directory on disk as a document tree. treeUri registers the provider under AUTHORITY
 * and builds a tree URI whose document id is the directory's absolute path. query answers with
 * that document, or, for a URI ending in children, with one row per file inside it, and openFile
 * opens a document's file for reading. Writes are not supported: insert returns null, and delete
 * and update return 0.
 */
package com.priviria.export;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test helper: the system folder picker's document provider, serving the files on disk; a
 * document id is a file's absolute path. treeUri(dir) is what the picker returns for dir.
 */
public class TreeProvider extends ContentProvider {

    static final String AUTHORITY = "com.priviria.test.tree";

    static Uri treeUri(File dir) {
        // Registration happens on every call, so the resolver can reach the provider before the
        // URI is used.
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The document id is an absolute path, so it names the file directly.
        File file = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        // A children URI lists the directory's entries; any other URI is a query for the single
        // document.
        File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[]{file};
        for (File f : files) {
            Object[] row = new Object[projection.length];
            // Only the id, display name and MIME type are filled in; any other requested column
            // stays null.
            for (int i = 0; i < projection.length; i++) {
                if (Document.COLUMN_DOCUMENT_ID.equals(projection[i])) row[i] = f.getAbsolutePath();
                else if (Document.COLUMN_DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
                else if (Document.COLUMN_MIME_TYPE.equals(projection[i]))
                    row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
