package com.priviria.sync;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.StandInAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Drive backup is one folder, FOLDER_NAME, holding the database file (DB_NAME, whose
 * description is the change time it was uploaded with) and the media files under their own names.
 */
public class GoogleDriveUtils {
    /** Drive service of GDriveDownload; callers drop it when the account changes. */
    public static Drive mService;

    static final String FOLDER_NAME = "DecoDiary";
    static final String DB_NAME = "decodiarydb";
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /**
     * The system property "drive.url" points the client at another Drive server, such as the
     * stand-in server on this machine; that server takes the stand-in sign-in's token.
     */
    public static Drive getDriveService(Context context, String accountName) {
        String rootUrl = System.getProperty("drive.url");
        List<String> scopes = Collections.singletonList(DriveScopes.DRIVE_FILE);
        GoogleAccountCredential credential = rootUrl == null
                ? GoogleAccountCredential.usingOAuth2(context, scopes)
                : StandInAccountCredential.usingOAuth2(context, scopes);
        credential.setBackOff(new ExponentialBackOff()).setSelectedAccountName(accountName);

        Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName(context.getString(R.string.app_name));
        if (rootUrl != null) {
            builder.setRootUrl(rootUrl);
        }
        return builder.build();
    }

    /** Wi-Fi always; mobile data only when the settings allow it (SYNC_USE_DATA). */
    public static boolean isNetworkAllowed(Context context) {
        int status = NetworkUtils.getConnectivityStatus(context);
        return status == NetworkUtils.TYPE_WIFI
                || (status == NetworkUtils.TYPE_MOBILE && Utils.pref.getBoolean("SYNC_USE_DATA", false));
    }

    private static String quote(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /** Id of the backup folder, or null when there is none and create is false. */
    static String getFolderId(Drive service, boolean create) throws IOException {
        FileList result = service.files().list()
                .setQ("mimeType=" + quote(FOLDER_MIME) + " and name=" + quote(FOLDER_NAME) + " and trashed=false")
                .setSpaces("drive")
                .setFields("files(id, name)")
                .execute();
        if (!result.getFiles().isEmpty()) {
            return result.getFiles().get(0).getId();
        }
        if (!create) {
            return null;
        }
        File folder = new File().setName(FOLDER_NAME).setMimeType(FOLDER_MIME);
        return service.files().create(folder).setFields("id").execute().getId();
    }

    /** The files in the backup folder by name. */
    static Map<String, File> listFolder(Drive service, String folderId) throws IOException {
        Map<String, File> files = new HashMap<>();
        String pageToken = null;
        do {
            FileList result = service.files().list()
                    .setQ(quote(folderId) + " in parents and trashed=false")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, description)")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : result.getFiles()) {
                files.put(file.getName(), file);
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    static File findFile(Drive service, String folderId, String name) throws IOException {
        FileList result = service.files().list()
                .setQ("name=" + quote(name) + " and " + quote(folderId) + " in parents and trashed=false")
                .setSpaces("drive")
                .setFields("files(id, name, description)")
                .execute();
        return result.getFiles().isEmpty() ? null : result.getFiles().get(0);
    }

    /** Uploads local as name into the folder, replacing the content of remote when it is given. */
    static void upload(Drive service, String folderId, File remote, String name, String description,
                       java.io.File local) throws IOException {
        FileContent content = new FileContent("application/octet-stream", local);
        File metadata = new File().setDescription(description);
        if (remote == null) {
            metadata.setName(name).setParents(Collections.singletonList(folderId));
            Drive.Files.Create create = service.files().create(metadata, content).setFields("id");
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            create.execute();
        } else {
            Drive.Files.Update update = service.files().update(remote.getId(), metadata, content).setFields("id");
            update.getMediaHttpUploader().setDirectUploadEnabled(true);
            update.execute();
        }
    }

    /** Writes the content of the Drive file to dst through a temporary file, so dst is whole or absent. */
    static void download(Drive service, String fileId, java.io.File dst) throws IOException {
        java.io.File dir = dst.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        java.io.File part = new java.io.File(dst.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            service.files().get(fileId).executeMediaAndDownloadTo(out);
        }
        if (!part.renameTo(dst)) {
            part.delete();
            throw new IOException("cannot write " + dst);
        }
    }

    /** Media are kept by kind: videos, recordings, fonts, and photos (with the video thumbnails). */
    static java.io.File getLocalFile(String name) {
        String lower = name.toLowerCase();
        String dir;
        if (lower.endsWith(".mp4")) {
            dir = PathUtils.DIRECTORY_VIDEO;
        } else if (lower.endsWith(".wav")) {
            dir = PathUtils.DIRECTORY_AUDIO;
        } else if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
            dir = PathUtils.DIRECTORY_FONT;
        } else {
            dir = PathUtils.DIRECTORY_PHOTO;
        }
        return new java.io.File(dir + name);
    }

    /**
     * Downloads a media file of the diary that is missing on this device from the Drive backup into
     * its folder. The result is false without an account, an allowed network or the file on Drive,
     * and while the same name is already being downloaded.
     */
    public static class GDriveDownload extends AsyncTaskExecutorService<Void, Void, Boolean> {
        protected Context con;
        private final String fileName;

        public GDriveDownload(Context con, String fileName) {
            this.con = con;
            this.fileName = fileName;
        }

        @Override
        protected Boolean doInBackground(Void params) {
            String accountName = Utils.pref.getString("ACCOUNT_NAME", null);
            if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(fileName) || !isNetworkAllowed(con)) {
                return false;
            }
            synchronized (Utils.downloadList) {
                if (Utils.downloadList.contains(fileName)) {
                    return false;
                }
                Utils.downloadList.add(fileName);
            }
            try {
                if (mService == null) {
                    mService = getDriveService(con.getApplicationContext(), accountName);
                }
                String folderId = getFolderId(mService, false);
                File remote = folderId == null ? null : findFile(mService, folderId, fileName);
                if (remote == null) {
                    return false;
                }
                download(mService, remote.getId(), getLocalFile(fileName));
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                synchronized (Utils.downloadList) {
                    Utils.downloadList.remove(fileName);
                }
            }
        }
    }
}
