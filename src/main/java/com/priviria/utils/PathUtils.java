/*
 * Works out the app's storage folders once and offers small helpers to copy, delete and locate
 * files. init must run before any folder field is read. Until then each field is null, so
 * CreateFolder would call new File(null) and throw NullPointerException. init also picks the cache
 * folder that getPath copies picked content into. CopyFile and getPath share one stream-copy loop.
 */
package com.priviria.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders (each ends with a separator, so file names are appended) and file helpers.
 * init(Context) sets the folders under the app's external files dir (or its files dir when there
 * is no external storage).
 */
public class PathUtils {
    /**
     * Null until init runs. init sets each one as the root plus a folder name plus a separator.
     */
    public static String DIRECTORY_PHOTO;
    public static String DIRECTORY_VIDEO;
    public static String DIRECTORY_AUDIO;
    public static String DIRECTORY_FONT;
    public static String DIRECTORY_TEMP;
    public static String DIRECTORY_DOWNLOAD;
    public static String DIRECTORY_BACKUP;
    public static String DIRECTORY_CAMERA;
    public static String STORAGE_PDF;

    /**
     * Only builds path strings and does not create any folder; CreateFolder does that. Calling it
     * again recomputes every field from the current storage state.
     */
    public static void init(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        // Example: a base of /x/files gives a root of /x/files/ and a DIRECTORY_PHOTO of
        // /x/files/photo/.
        String DIRECTORY_ROOT = base.getAbsolutePath() + File.separator;
        DIRECTORY_PHOTO = DIRECTORY_ROOT + "photo" + File.separator;
        DIRECTORY_VIDEO = DIRECTORY_ROOT + "video" + File.separator;
        DIRECTORY_AUDIO = DIRECTORY_ROOT + "audio" + File.separator;
        DIRECTORY_FONT = DIRECTORY_ROOT + "font" + File.separator;
        DIRECTORY_TEMP = DIRECTORY_ROOT + "temp" + File.separator;
        DIRECTORY_DOWNLOAD = DIRECTORY_ROOT + "download" + File.separator;
        DIRECTORY_BACKUP = DIRECTORY_ROOT + "backup" + File.separator;
        DIRECTORY_CAMERA = DIRECTORY_ROOT + "camera" + File.separator;
        STORAGE_PDF = DIRECTORY_ROOT + "pdf" + File.separator;

        // The cache folder is chosen the same way as the base: external if there is one, otherwise
        // internal.
        File cache = context.getExternalCacheDir();
        if (cache == null) cache = context.getCacheDir();
        pathCache = cache;
    }

    /**
     * Stays null until init runs; getPath then falls back to the internal cache dir.
     */
    private static File pathCache;

    // all app folders
    public static void CreateFolder() {
        // Holds the nine folder fields in a fixed order; each one is created if it is missing.
        String[] dirs = {DIRECTORY_PHOTO, DIRECTORY_VIDEO, DIRECTORY_AUDIO, DIRECTORY_FONT, DIRECTORY_TEMP,
                DIRECTORY_DOWNLOAD, DIRECTORY_BACKUP, DIRECTORY_CAMERA, STORAGE_PDF};
        for (String dir : dirs) createDirectory(dir);
    }

    /**
     * The result of mkdirs is not checked, so the File is returned whether or not creation worked.
     * An existing path is returned as it is.
     */
    public static File createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    // deletes what the folder holds, the folder stays
    public static void cleanDirectory(File dir) {
        // listFiles returns null when dir is not a directory or cannot be read; the method then
        // does nothing.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // A subfolder is emptied first because File.delete fails on a folder that is not
            // empty. Failed deletes are ignored.
            if (f.isDirectory()) cleanDirectory(f);
            f.delete();
        }
    }

    public static void CopyFile(File src, File dst) throws IOException {
        // try-with-resources closes both streams even when the copy throws. If dst exists, it is
        // overwritten from the start.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies 8 KB at a time until read reports the end of the stream.
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
    }

    /**
     * Returns false when the path is missing or the delete fails; a folder is removed only when it
     * is empty.
     */
    public static boolean DeleteFile(String path) {
        File f = new File(path);
        return f.exists() && f.delete();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    // ".ext" with the dot, "" when the name has none
    public static String getExtension(String name) {
        // The dot must come after the last slash. "a.b/file" gives "", "x.tar.gz" gives ".gz",
        // ".hidden" gives ".hidden", and a name with no dot gives "".
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        return dot > slash ? name.substring(dot) : "";
    }

    /**
     * A file path for a picked Uri: a file Uri gives its path, a content Uri is copied into the
     * cache folder and that copy's path is returned. null when it cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // A Uri with no scheme is treated as a plain file path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) return uri.getPath();

        // This fallback name is used when the provider gives no display name or the query fails.
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // getName keeps only the last path segment, so the copy lands directly in the cache
            // folder. A failing query is swallowed and the fallback name is kept.
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = new File(c.getString(0)).getName();
        } catch (Exception ignored) {
        }
        File dir = pathCache != null ? pathCache : context.getCacheDir();
        // A second pick with the same display name overwrites the earlier copy.
        File dst = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(dst)) {
            // openInputStream may return null, and the method then returns null.
            if (in == null) return null;
            copy(in, out);
            return dst.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Same result as getPath.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        return getPath(context, uri);
    }
}
